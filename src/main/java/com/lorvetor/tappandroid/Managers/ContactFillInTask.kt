/*
 * Fills a Contact in place from the device contacts provider by chaining six queries for one
 * contact id, then hands that same object to the completion. Each query is started only inside the
 * finish callback of the one before it. The first three queries give collector objects local
 * lists, and each list is assigned to the contact once its query finishes. The name, note and
 * organization stages write their values straight onto the contact.
 */
package com.lorvetor.tappandroid.Managers

import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.jetbrains.anko.AnkoAsyncContext

// Reads the contact's postal, email, phone, name, note and organization rows one query after another.
internal class ContactFillInTask(
    private val contact: Contact, 
    private val context: Context, 
    private val id: String, 
    private val completion: (Contact) -> Unit
) : (AnkoAsyncContext<Contact>) -> Unit {
    /**
     * Nesting sets the order: a later query is only issued from the finish callback of the earlier
     * one, so if a stage never calls back, the fields after it stay unset and completion is never
     * called.
     */
    override fun invoke(receiver: AnkoAsyncContext<Contact>) {
        // The list goes to the collector before the query and is assigned only in the finish
        // callback, so contact.addresses is replaced by a fresh list rather than added to.
        val postalList = ArrayList<ContactAddress>()

        context.queryFor(
                CommonDataKinds.StructuredPostal.CONTENT_URI,
                id,
                ContactAddressCollector(postalList), {
                    contact.addresses = postalList

                    val emails = ArrayList<ContactEmailAddress>()

                    context.queryFor(
                            CommonDataKinds.Email.CONTENT_URI,
                            id,
                            ContactEmailCollector(emails), {
                                contact.emailAddresses = emails

                                val phones = ArrayList<ContactPhoneNumber>()

                                context.queryFor(
                                        Phone.CONTENT_URI,
                                        id,
                                        ContactPhoneCollector(phones), {
                                            contact.phoneNumbers = phones

                                            // From here the queries pass content item type strings
                                            // instead of content URIs, and the row lambdas copy
                                            // columns straight onto the contact; if a lambda runs
                                            // for more than one row, the last row's values are the
                                            // ones kept.
                                            context.queryFor(
                                                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                                                    id,
                                                    {
                                                        contact.firstName =
                                                                it.stringFrom(CommonDataKinds.StructuredName.GIVEN_NAME)
                                                        contact.lastName =
                                                                it.stringFrom(CommonDataKinds.StructuredName.FAMILY_NAME)
                                                        // The data row's _ID is stored as nameId, separate
                                                        // from the contact id used to select rows.
                                                        contact.nameId =
                                                                it.longFrom(ContactsContract.Data._ID)
                                                    },
                                                    {
                                                        // ContactNoteReader is given the contact itself
                                                        // rather than a list, so the note stage writes onto
                                                        // the object directly.
                                                        context.queryFor(
                                                                CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                                                                id,
                                                                ContactNoteReader(contact), {
                                                                    context.queryFor(
                                                                            CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                                                                            id,
                                                                            {
                                                                                contact.companyName =
                                                                                        it.stringFrom(
                                                                                                CommonDataKinds.Organization.COMPANY
                                                                                        )
                                                                                contact.jobTitle =
                                                                                        it.stringFrom(
                                                                                                CommonDataKinds.Organization.TITLE
                                                                                        )
                                                                                // organizationId holds the _ID of the organization
                                                                                // data row, in the same way nameId holds the name
                                                                                // row's.
                                                                                contact.organizationId =
                                                                                        it.longFrom(
                                                                                                ContactsContract.Data._ID
                                                                                        )
                                                                            },
                                                                            {
                                                                                // Reached only after all six stages finish; the
                                                                                // contact passed to the constructor comes back
                                                                                // carrying whatever each stage set.
                                                                                completion(contact)
                                                                            }
                                                                    )
                                                                }
                                                        )
                                                    }
                                            )
                                        }
                                )

                            }
                    )
                }
        )
    }
}
