/*
 * Builds a ContactPhoneNumber from the cursor's current phone row and appends it to the caller's
 * list, which getMobileNumber later searches by label.
 */
package com.lorvetor.tappandroid.Managers

import android.database.Cursor
import android.provider.BaseColumns
import android.provider.ContactsContract.CommonDataKinds.Phone

internal class ContactPhoneCollector(private val phones: MutableList<ContactPhoneNumber>) :
    (Cursor) -> Unit {
    /**
     * Never moves the cursor; the caller invokes it once per row.
     */
    override fun invoke(c: Cursor) {
        val number = ContactPhoneNumber(
            number = c.stringFrom(Phone.NUMBER),
            label = c.stringFrom(Phone.LABEL),
            type = c.intFrom(Phone.TYPE),
            id = c.longFrom(BaseColumns._ID)
        )
        phones.add(number)
    }
}
