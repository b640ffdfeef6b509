/*
 * Copies the note text and its row _ID from the cursor's current row onto the given Contact.
 */
package com.lorvetor.tappandroid.Managers

import android.database.Cursor
import android.provider.BaseColumns
import android.provider.ContactsContract.CommonDataKinds.Note

internal class ContactNoteReader(private val contact: Contact) : (Cursor) -> Unit {
    /**
     * Each call overwrites both fields, so across several note rows the last one read wins.
     */
    override fun invoke(c: Cursor) {
        contact.note = c.stringFrom(Note.NOTE)
        contact.noteId = c.longFrom(BaseColumns._ID)
    }
}
