/*
 * Turns each postal-address row of a contacts cursor into a ContactAddress and appends it to the
 * list given at construction.
 */
package com.lorvetor.tappandroid.Managers

import android.database.Cursor
import android.provider.BaseColumns
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal

internal class ContactAddressCollector(private val addresses: MutableList<ContactAddress>) :
    (Cursor) -> Unit {

    /**
     * Reads only the row the cursor is on and never moves it, so the caller iterates; arguments
     * follow ContactAddress's positional order, with TYPE read as an int and the row's _ID last.
     */
    override fun invoke(c: Cursor) {
        val address = ContactAddress(
            c.stringFrom(StructuredPostal.FORMATTED_ADDRESS),
            c.stringFrom(StructuredPostal.LABEL),
            c.intFrom(StructuredPostal.TYPE),
            c.stringFrom(StructuredPostal.STREET),
            c.stringFrom(StructuredPostal.POBOX),
            c.stringFrom(StructuredPostal.NEIGHBORHOOD),
            c.stringFrom(StructuredPostal.CITY),
            c.stringFrom(StructuredPostal.REGION),
            c.stringFrom(StructuredPostal.POSTCODE),
            c.stringFrom(StructuredPostal.COUNTRY),
            c.longFrom(BaseColumns._ID)
        )
        addresses.add(address)
    }
}
