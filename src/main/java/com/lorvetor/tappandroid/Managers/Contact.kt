/*
 * Holds one device contact as the app sees it: values read from the Android contacts provider,
 * social account ids and names, and links to backend User and Invitation records. fillIn and
 * saveChanges hand work to ContactsManager on a background thread via doAsync and report back
 * through completion on the UI thread. delete runs on the calling thread against the contacts
 * provider and ContactsManager.contacts. getRelationship and getInvitation look up Parse objects
 * by objectId, and getInvitation keeps its result in invitation. getMobileNumber and
 * getSocialAccounts derive display data from the fields without any lookup.
 */
package com.lorvetor.tappandroid.Managers

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.lorvetor.tappandroid.App
import com.lorvetor.tappandroid.DataObjects.Invitation
import com.lorvetor.tappandroid.DataObjects.Relationship
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.R
import java.util.Date
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class Contact  {

    /**
     * Provider contact id; fillIn cannot run without it, and delete matches on it to drop this
     * entry from ContactsManager.contacts.
     */
    var id: String? = null
    /**
     * Key that delete appends to CONTENT_LOOKUP_URI; saveChanges and delete both refuse to run
     * while it is null.
     */
    var lookupKey: String? = null
    var displayName: String? = null
    var sortKey: String? = null
    var photoUri: String? = null
    var photoThumbnailUri: String? = null
    /**
     * objectId of the backend User this contact maps to; null or blank means hasRelationship
     * returns false.
     */
    var tappId: String? = null
    var linkedInId: String? = null
    var facebookId: String? = null
    var instagramId: String? = null
    var twitterId: String? = null
    var linkedInName: String? = null
    var facebookName: String? = null
    var instagramUsername: String? = null
    var twitterUsername: String? = null
    var linkedInPublicProfile: String? = null
    var snapchatUsername: String? = null
    var companyName: String? = null
    var jobTitle: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var nameId: Long? = null
    var organizationId: Long? = null
    var note: String? = null
    /**
     * Row id of the note data row, written together with note by ContactNoteReader.
     */
    var noteId: Long? = null
    var tappedTime: Date? = null
    var invitationTime: Date? = null
    var relationship: Relationship? = null
    var invitationId: String? = null
    /**
     * Filled by getInvitation; once non-null, getInvitation returns it without a query.
     */
    var invitation: Invitation? = null

    var deleted: Boolean = false

    var phoneNumbers: List<ContactPhoneNumber>? = null

    var emailAddresses : List<ContactEmailAddress>? = null

    var websites: List<ContactWebsite>? = null

    var addresses: List<ContactAddress>? = null

    var image: Bitmap? = null


    fun fillIn(context: Context, completion: (Boolean) -> Unit)  {
        // Copied to a local so the background block uses this value even if the field changes
        // meanwhile, and so it is known non-null below.
        val id = this.id
        if (id == null) {
            // This early return calls completion on the caller's thread; every later outcome
            // reaches it on the UI thread.
            completion(false)
            return
        }
        doAsync {
            // The lookup fills a fresh Contact carrying only the id, so this instance keeps its
            // old values unless the lookup succeeds.
            var aContact = Contact().apply {
                this.id = id
            }
            var success: Boolean = true
            aContact = ContactsManager.fillInContactDetails(aContact, context)
            // A null id on the returned contact counts as a failed lookup, and this instance is
            // then left untouched.
            if (aContact.id == null) {
                success = false
            }
            else {
                copyInto(aContact)
            }
            uiThread {
                completion(success)
            }

        }
    }

    /**
     * Takes every field of other, so this instance shows what a fresh lookup found.
     */
    fun copyInto(other: Contact) {
        // relationship, invitation, deleted and image are not assigned here and keep this
        // instance's values; the list fields are assigned by reference, so both contacts then
        // share the same list objects.
        id = other.id
        lookupKey = other.lookupKey
        displayName = other.displayName
        sortKey = other.sortKey
        photoUri = other.photoUri
        photoThumbnailUri = other.photoThumbnailUri
        tappId = other.tappId
        linkedInId = other.linkedInId
        facebookId = other.facebookId
        instagramId = other.instagramId
        twitterId = other.twitterId
        linkedInName = other.linkedInName
        facebookName = other.facebookName
        instagramUsername = other.instagramUsername
        twitterUsername = other.twitterUsername
        linkedInPublicProfile = other.linkedInPublicProfile
        snapchatUsername = other.snapchatUsername
        companyName = other.companyName
        jobTitle = other.jobTitle
        firstName = other.firstName
        lastName = other.lastName
        nameId = other.nameId
        organizationId = other.organizationId
        note = other.note
        noteId = other.noteId
        tappedTime = other.tappedTime
        invitationTime = other.invitationTime
        invitationId = other.invitationId
        phoneNumbers = other.phoneNumbers
        emailAddresses = other.emailAddresses
        websites = other.websites
        addresses = other.addresses
    }

    fun saveChanges(context: Context, removedObjects: List<Any>, completion: (Boolean) -> Unit) {
        // Both keys are required; otherwise completion(false) runs at once on the caller's thread.
        if (lookupKey == null || id == null) {
            completion(false)
            return
        }
        var sourceImage : ByteArray? = null
        doAsync {
            // ContactsManager receives this object itself together with removedObjects, and its
            // Boolean result goes to completion on the UI thread.
            val success = ContactsManager.saveContactToAndroidContacts(this@Contact, removedObjects, sourceImage)
            uiThread {
                completion(success)
            }

        }
    }

    fun delete(context: Context, completion: (Boolean) -> Unit) {
        // Only lookupKey is checked; id is used just for the cache removal below.
        if (lookupKey == null) {
            completion(false)
            return
        }
        try {
            // The flag is set and the entry leaves ContactsManager.contacts before the provider
            // delete; the catch only reports false.
            deleted = true
            ContactsManager.contacts.removeAll { it.id == id }
            //Delete the contact
            val uriContact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey)
            // Runs on the calling thread; completion(true) follows any call that returns, whatever
            // row count it gives.
            context.contentResolver.delete(uriContact, null, null)
            completion(true)
        } catch (e: Exception) {
            completion(false)

        }
    }

    fun hasRelationship(): Boolean {
        // Example: tappId "" or "  " gives false, and "abc" gives true.
        return this.tappId != null && !(tappId!!.isBlank())
    }

    fun getRelationship(completion: (Relationship?) -> Unit) {
        if (tappId == null) {
            completion(null)
            return
        }
        // Finds the User whose objectId equals tappId; ContactGetRelationshipCallback receives the
        // result along with this contact and completion.
        val query = ParseQuery<User>(User::class.java)
        query.whereEqualTo("objectId", tappId)
        query.getFirstInBackground(ContactGetRelationshipCallback(this, completion))
    }

    fun getInvitation(completion: (Invitation?) -> Unit) {
        if (invitationId == null) {
            completion(null)
            return
        }
        if (invitation != null) {
            completion(invitation)
            return
        }
        // A null cached invitation leads to a fresh query on every call.
        val query = ParseQuery<Invitation>(Invitation::class.java)
        query.whereEqualTo("objectId", invitationId)
        query.getFirstInBackground(object: GetCallback<Invitation> {
            // e is not examined; whatever invitation Parse passes, null included, is cached and
            // handed to completion.
            override fun done(invitation: Invitation?, e: ParseException?) {
                this@Contact.invitation = invitation
                completion(invitation)
            }
        })
    }

    fun getMobileNumber(): String? {
        // Labels are tried in this fixed order, so an earlier label wins over list order; type is
        // never consulted. Example: [("Personal", "111"), ("Cell", "222")] returns "222" because
        // "cell" is tried before "personal", and a label "Android" matches "droid".
        if (phoneNumberFor("mobile") != null) {
            return phoneNumberFor("mobile")
        }
        if (phoneNumberFor("cell") != null) {
            return phoneNumberFor("cell")
        }
        if (phoneNumberFor("iphone") != null) {
            return phoneNumberFor("iphone")
        }
        if (phoneNumberFor("droid") != null) {
            return phoneNumberFor("droid")
        }
        if (phoneNumberFor("personal") != null) {
            return phoneNumberFor("personal")
        }
        return null

    }

    /**
     * Returns the number of the first entry, in list order, whose label contains label ignoring
     * case and whose number is non-null; null labels never match, and a null or empty list gives
     * null.
     */
    private fun phoneNumberFor(label: String): String? {
        phoneNumbers?.forEach {
            if (it.label?.contains(label, true) == true && it.number != null) {
                return it.number

            }

        }
        return null
    }

    /**
     * Builds entries in the fixed order Facebook, Instagram, Twitter, LinkedIn, Snapchat, adding
     * each only when its id is non-null, or for Snapchat its username, which has no id field. Only
     * LinkedIn fills the fourth argument, with linkedInPublicProfile. Titles come from string
     * resources through App.instance.context.
     */
    fun getSocialAccounts(): List<SocialAccountDef>  {
        val accts = mutableListOf<SocialAccountDef>()
        val context = App.instance.context
        if (facebookId != null) {
            accts.add(
                    SocialAccountDef(
                        context.getString(R.string.profileDataKeyFacebook),
                            facebookId,
                            facebookName,
                            null,
                            SocialAccountType.FACEBOOK
                    )
            )
        }
        if (instagramId != null) {
            accts.add(
                    SocialAccountDef(
                            context.getString(R.string.profileDataKeyInstagram),
                            instagramId,
                            instagramUsername,
                            null,
                            SocialAccountType.INSTAGRAM
                    )
            )
        }
        if (twitterId != null) {
            accts.add(
                    SocialAccountDef(
                            context.getString(R.string.profileDataKeyTwitter),
                            twitterId,
                            twitterUsername,
                            null,
                           SocialAccountType.TWITTER
                    )
            )
        }
        if (linkedInId != null) {
            accts.add(
                    SocialAccountDef(
                            context.getString(R.string.profileDataKeyLinkedIn),
                            linkedInId,
                            linkedInName,
                            linkedInPublicProfile,
                            SocialAccountType.LINKEDIN
                    )
            )
        }

        if (snapchatUsername != null) {
            accts.add(
                    SocialAccountDef(
                            context.getString(R.string.profileDataKeySnapchat),
                            null,
                            snapchatUsername,
                            null,
                            SocialAccountType.SNAPCHAT
                            )
            )
        }
        return accts
    }



}
