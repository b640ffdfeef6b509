/*
 * Builds a ContactEmailAddress from the cursor's current email row and appends it to the caller's
 * list.
 */
package com.lorvetor.tappandroid.Managers

import android.database.Cursor
import android.provider.BaseColumns
import android.provider.ContactsContract.CommonDataKinds.Email

internal class ContactEmailCollector(private val emails: MutableList<ContactEmailAddress>) :
    (Cursor) -> Unit {
    /**
     * Never moves the cursor; the caller invokes it once per row, and each call adds one entry.
     */
    override fun invoke(c: Cursor) {
        val address = ContactEmailAddress(
            address = c.stringFrom(Email.ADDRESS),
            label = c.stringFrom(Email.LABEL),
            type = c.intFrom(Email.TYPE),
            id = c.longFrom(BaseColumns._ID)
        )
        emails.add(address)
    }
}
