/*
 * Builds a ContactWebsite from the cursor's current website row, storing the URL column as
 * address, and appends it to the caller's list.
 */
package com.lorvetor.tappandroid.Managers

import android.database.Cursor
import android.provider.BaseColumns
import android.provider.ContactsContract.CommonDataKinds.Website

internal class ContactWebsiteCollector(private val websites: MutableList<ContactWebsite>) :
    (Cursor) -> Unit {

    /**
     * Never moves the cursor; each call adds one entry.
     */
    override fun invoke(c: Cursor) {
        val website = ContactWebsite(
            address = c.stringFrom(Website.URL),
            label = c.stringFrom(Website.LABEL),
            type = c.intFrom(Website.TYPE),
            id = c.longFrom(BaseColumns._ID)
        )
        websites.add(website)
    }
}
