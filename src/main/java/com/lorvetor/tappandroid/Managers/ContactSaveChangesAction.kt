/*
 * Writes an edited contact back into the Android contacts provider, then refreshes the in-memory
 * contact. The background step only turns the contact's bitmap into JPEG bytes. All provider reads
 * and writes happen in one uiThread block, in a fixed order: find or create a raw contact; update
 * or insert each phone, email, website and postal row; then the name, organization and note rows;
 * delete removed items; write the photo; reread the display name; and finally call fillIn, whose
 * callback reports success. A row that carries an id is updated in place, and one without an id is
 * inserted under the raw contact id.
 */
package com.lorvetor.tappandroid.Managers

import android.content.Context
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.ContactsContract
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.ByteArrayOutputStream

/**
 * Implements the Anko task function type, so an instance can be passed directly as the async
 * block. photoBytes is a var because the background step may replace the value passed in.
 * removedObjects holds items of mixed types that the user deleted.
 */
internal class ContactSaveChangesAction(
    private val contact: Contact,
    private var photoBytes: ByteArray?,
    private val context: Context,
    private val removedObjects: List<Any?>,
    private val completion: ((Boolean) -> Unit)
) : (AnkoAsyncContext<Contact>) -> Unit {
    /**
     * Runs on Anko's background thread. Anko holds the receiver the async call was started on
     * through a weak reference, and it skips the uiThread block if that reference has been
     * cleared; in that case completion is never called.
     */
    override fun invoke(background: AnkoAsyncContext<Contact>) {
        // Photo
        if (contact.image != null) {
            try {
                val stream = ByteArrayOutputStream()
                // JPEG quality is 80 out of 100. If compression throws, the catch does nothing and
                // photoBytes keeps its constructor value.
                contact.image?.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                // The uiThread block below reads the value set here on the background thread.
                photoBytes = stream.toByteArray()
            } catch (e: Exception) {}
        }

        // Every provider query, insert, update and delete below runs on the main thread, after the
        // compression above has finished.
        background.uiThread {
            val contentValues = ContentValues()


            val uri = ContactsContract.RawContacts.CONTENT_URI
            // Finds raw contact rows linked to this contact's id. Only their _ID column is used,
            // as the owner of any new data rows.
            val cursor = context.contentResolver.query(uri, arrayOf(ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts._ID), "${ContactsContract.RawContacts.CONTACT_ID} = ?", arrayOf(contact.id), null)
            var rawId: String? = null
            // If several raw contacts are linked, only the first row returned is used. If there
            // are none, rawId stays null and one is created next.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                rawId = cursor.stringFrom(ContactsContract.RawContacts._ID)
            }
            cursor.close()

            // Create raw contact for contact if needed
            if (rawId == null) {
                // The new raw contact gets "Tapp" as both account type and account name, and is
                // tied to the existing contact id.
                contentValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "Tapp")
                contentValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, "Tapp")
                contentValues.put(ContactsContract.RawContacts.CONTACT_ID, this.contact.id)
                // parseId reads the numeric last segment of the inserted row's URI. The value is
                // kept as a string, like the queried _ID.
                rawId = "${ContentUris.parseId(context.contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, contentValues))}"
                // Cleared so the raw-contact columns are not carried into the data rows written
                // below.
                contentValues.clear()
            }

            contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)

            // Name
            contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)

            // Phone numbers
            contact.phoneNumbers?.forEach { phoneNumber ->
                if (phoneNumber.number != null) {
                    // Each item starts from a cleared set, so no column from an earlier item
                    // carries over. Items with a null number are skipped entirely: they are
                    // neither updated nor inserted.
                    contentValues.clear()
                    contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber.number ?: "")
                    // Label and type are put only when non-null. On an update, a null therefore
                    // leaves the stored column unchanged rather than blanking it.
                    if (phoneNumber.label != null) {
                        contentValues.put(ContactsContract.CommonDataKinds.Phone.LABEL, phoneNumber.label ?: "")
                    }
                    if (phoneNumber.type != null) {
                        contentValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneNumber.type)
                    }

                    // An id means the Data row already exists. The update matches on _ID alone and
                    // does not set RAW_CONTACT_ID, so the row keeps its owner. A new row gets
                    // RAW_CONTACT_ID so that it attaches to the raw contact found or created
                    // above.
                    if (phoneNumber.id != null) {
                        this.context.contentResolver.update(ContactsContract.Data.CONTENT_URI, contentValues, "${ContactsContract.Data._ID} = ?", arrayOf("${phoneNumber.id}"))
                    } else {
                        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                        context.insert(contentValues)
                    }
                }
            }

            // Email addresses
            contact.emailAddresses?.forEach { emailAddress ->
                if (emailAddress.address != null) {
                    // Same clear, fill, then update-or-insert pattern as for phone numbers. An
                    // email is written only when its address is non-null.
                    contentValues.clear()
                    contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    contentValues.put(ContactsContract.CommonDataKinds.Email.ADDRESS, emailAddress.address ?: "")
                    if (emailAddress.label != null) {
                        contentValues.put(ContactsContract.CommonDataKinds.Email.LABEL, emailAddress.label ?: "")
                    }
                    if (emailAddress.type != null) {
                        contentValues.put(ContactsContract.CommonDataKinds.Email.TYPE, emailAddress.type)
                    }

                    if (emailAddress.id != null) {
                        this.context.contentResolver.update(ContactsContract.Data.CONTENT_URI, contentValues, "${ContactsContract.Data._ID} = ?", arrayOf("${emailAddress.id}"))
                    } else {
                        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                        context.insert(contentValues)
                    }
                }
            }

            // Website
            contact.websites?.forEach { website ->
                if (website.address != null) {
                    // Same pattern again for websites. The address is stored in the URL column,
                    // and an entry with a null address is skipped.
                    contentValues.clear()
                    contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    contentValues.put(ContactsContract.CommonDataKinds.Website.URL, website.address ?: "")
                    if (website.label != null) {
                        contentValues.put(ContactsContract.CommonDataKinds.Website.LABEL, website.label ?: "")
                    }
                    if (website.type != null) {
                        contentValues.put(ContactsContract.CommonDataKinds.Website.TYPE, website.type)
                    }

                    if (website.id != null) {
                        this.context.contentResolver.update(ContactsContract.Data.CONTENT_URI, contentValues, "${ContactsContract.Data._ID} = ?", arrayOf("${website.id}"))
                    } else {
                        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                        context.insert(contentValues)
                    }
                }
            }

            // Postal addresses
            contact.addresses?.forEach { postalAddress ->
                if (postalAddress.street != null || postalAddress.city != null || postalAddress.region != null || postalAddress.postCode != null || postalAddress.country != null) {
                    // A row is written when any one of street, city, region, postCode or country
                    // is set, and the unset ones become "". For example, street "1 Main" with
                    // everything else null stores empty city, region, postcode and country. poBox,
                    // neighborhood and formattedAddress are never written.
                    contentValues.clear()
                    contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, postalAddress.street ?: "")
                    contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, postalAddress.city ?: "")
                    contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, postalAddress.region ?: "")
                    contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postalAddress.postCode ?: "")
                    contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, postalAddress.country ?: "")
                    if (postalAddress.label != null) {
                        contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, postalAddress.label ?: "")
                    }
                    if (postalAddress.type != null) {
                        contentValues.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, postalAddress.type)
                    }

                    if (postalAddress.id != null) {
                        this.context.contentResolver.update(ContactsContract.Data.CONTENT_URI, contentValues, "${ContactsContract.Data._ID} = ?", arrayOf("${postalAddress.id}"))
                    } else {
                        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                        context.insert(contentValues)
                    }
                }
            }

            // First / Last name
            contentValues.clear()
            // The name row is written on every save, even if both names are null; that gives
            // GIVEN_NAME "" and FAMILY_NAME "". nameId decides between update and insert.
            contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            contentValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.firstName ?: "")
            contentValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.lastName ?: "")
            if (contact.nameId != null) {
                this.context.contentResolver.update(ContactsContract.Data.CONTENT_URI, contentValues, "${ContactsContract.Data._ID} = ?", arrayOf("${contact.nameId}"))
            } else {
                contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                context.insert(contentValues)
            }

            // Organization
            contentValues.clear()
            // The organization row is likewise always written. A contact without a company or job
            // title gets, or keeps, a row whose COMPANY and TITLE are "".
            contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
            contentValues.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.companyName ?: "")
            contentValues.put(ContactsContract.CommonDataKinds.Organization.TITLE, contact.jobTitle ?: "")

            if (contact.organizationId != null) {
                this.context.contentResolver.update(ContactsContract.Data.CONTENT_URI, contentValues, "${ContactsContract.Data._ID} = ?", arrayOf("${contact.organizationId}"))
            } else {
                contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                context.insert(contentValues)
            }

            // Note
            contentValues.clear()
            // The note row is always written too, with "" when there is no note. noteId chooses
            // between update and insert.
            contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
            contentValues.put(ContactsContract.CommonDataKinds.Note.NOTE, contact.note ?: "")
            if (contact.noteId != null) {
                this.context.contentResolver.update(ContactsContract.Data.CONTENT_URI, contentValues, "${ContactsContract.Data._ID} = ?", arrayOf("${contact.noteId}"))
            } else {
                contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                context.insert(contentValues)
            }

            // Removed objects
            removedObjects.forEach { removedObject ->
                val removedPhoneNumber = removedObject as? ContactPhoneNumber
                // Each removed item is tried against all four types. Items of any other type, and
                // items whose id is null, are ignored.
                val removedEmailAddress = removedObject as? ContactEmailAddress
                val removedWebsite = removedObject as? ContactWebsite
                val removedAddress = removedObject as? ContactAddress

                if (removedPhoneNumber != null && removedPhoneNumber.id != null) {
                    // The delete matches both MIMETYPE and _ID. An id that belongs to a row of a
                    // different kind therefore deletes nothing.
                    this.context.contentResolver.delete(ContactsContract.Data.CONTENT_URI, "${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.Data._ID} = ?", arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "${removedPhoneNumber.id}"))
                }

                if (removedEmailAddress != null && removedEmailAddress.id != null) {
                    this.context.contentResolver.delete(ContactsContract.Data.CONTENT_URI, "${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.Data._ID} = ?", arrayOf(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "${removedEmailAddress.id}"))
                }

                if (removedWebsite != null && removedWebsite.id != null) {
                    this.context.contentResolver.delete(ContactsContract.Data.CONTENT_URI, "${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.Data._ID} = ?", arrayOf(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, "${removedWebsite.id}"))
                }

                if (removedAddress != null && removedAddress.id != null) {
                    this.context.contentResolver.delete(ContactsContract.Data.CONTENT_URI, "${ContactsContract.Data.MIMETYPE} = ? AND ${ContactsContract.Data._ID} = ?", arrayOf(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "${removedAddress.id}"))
                }
            }

            // Photo
            if (photoBytes != null) {
                contentValues.clear()
                // The photo row is keyed to the raw contact and not to a stored row id, unlike the
                // other data kinds above.
                contentValues.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                // A value of 1 marks this photo as the default for the aggregated contact.
                contentValues.put(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY, 1)
                contentValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes)
                context.updateOrInsert(contentValues)
            }

            // Rereads DISPLAY_NAME, which the provider derives from the rows just written. For
            // example, changing the first name can change the name shown here.
            val displayCursor = context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME), "${ContactsContract.Contacts._ID} = ?", arrayOf(contact.id), ContactsContract.Contacts.SORT_KEY_PRIMARY)
            if (displayCursor.count > 0) {
                // moveToNext from the before-first position lands on the first row, and only that
                // row is read.
                displayCursor.moveToNext()
                val displayName = displayCursor.getString(displayCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                contact.displayName = displayName
            }
            displayCursor.close()

            // completion is called only from fillIn's callback, and always with true. An exception
            // thrown earlier in this block ends it before completion runs.
            contact.fillIn(context) {
                completion(true)
            }
        }
    }
}
