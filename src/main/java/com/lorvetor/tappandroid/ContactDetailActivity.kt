/*
 * Shows one contact as a scrolling list built from sectioned adapter sections: details, action
 * buttons, social accounts and, once location data loads, a map. The contact arrives through
 * ContactsManager.displayingContact in onCreate. Each onResume refreshes it with fillIn, rebuilds
 * every row and section, and swaps in a new adapter. Social follow checks and the relationship or
 * invitation lookup answer through callbacks that set flags on this activity and refresh the
 * attached adapter. Calls go through attemptMakeCall, which holds the number until the CALL_PHONE
 * permission result arrives.
 */
package com.lorvetor.tappandroid


import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.android.gms.maps.model.LatLng
import com.lorvetor.tappandroid.DataObjects.Invitation
import com.lorvetor.tappandroid.DataObjects.Relationship
import com.lorvetor.tappandroid.Helpers.TappKeys
import com.lorvetor.tappandroid.Managers.Contact
import com.lorvetor.tappandroid.Managers.ContactAddress
import com.lorvetor.tappandroid.Managers.ContactEmailAddress
import com.lorvetor.tappandroid.Managers.ContactPhoneNumber
import com.lorvetor.tappandroid.Managers.ContactWebsite
import com.lorvetor.tappandroid.Managers.ContactsManager
import com.lorvetor.tappandroid.Managers.SocialAccountType
import com.lorvetor.tappandroid.Managers.SocialManager
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import org.jetbrains.anko.makeCall

/**
 * Request code for the CALL_PHONE request; onRequestPermissionsResult only places the held call
 * when it sees this code.
 */
val REQUEST_PHONE_PERMISSIONS = 450

class ContactDetailActivity : AppCompatActivity() {
    var contact: Contact? = null
    lateinit var socialSection: ProfileSocialSection
    lateinit var detailsSection: ContactDetailsSection
    lateinit var buttonsSection: ContactButtonsSection
    /**
     * Location comes from the relationship's origin when one exists, then the invitation's point,
     * else null.
     */
    val coordinates: LatLng?
        get() {
            if (contact?.relationship != null) {
                // has tapp relationship
                return contact?.relationship?.originLatLng
            } else if (contact?.invitation != null) {
                return contact?.invitation?.latLng
            }
            return null
        }
    /**
     * Stored in default shared preferences under "snapchatFriendsWith" plus the username, so it
     * outlives this screen. Reads give false and writes do nothing when there is no contact or
     * username.
     */
    var snapchatFriends: Boolean
        get() {
            if (this.contact == null || this.contact?.snapchatUsername == null) return false
            return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("snapchatFriendsWith" + (this.contact?.snapchatUsername ?: ""), false)
        }
        set(value) {
            if (this.contact == null) return
            if (this.contact?.snapchatUsername == null) return
            return PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("snapchatFriendsWith" + (this.contact?.snapchatUsername ?: ""), value).apply()
        }
    /**
     * Same scheme as snapchatFriends, keyed by "linkedInFriendsWith" plus the LinkedIn id.
     */
    var linkedInFriends: Boolean
        get() {
            if (this.contact == null || this.contact?.linkedInId == null) return false
            return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("linkedInFriendsWith" + (this.contact?.linkedInId ?: ""), false)
        }
        set(value) {
            if (this.contact == null) return
            if (this.contact?.linkedInId == null) return
            return PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("linkedInFriendsWith" + (this.contact?.linkedInId ?: ""), value).apply()
        }
    /**
     * Unlike the two above, these live in memory only and are set by the follow checks started in
     * onResume.
     */
    var instagramFriends = false
    var twitterFriends = false
    var facebookFriends = false
    var hasLocation = false
    /**
     * Number waiting on the CALL_PHONE permission result; a later request replaces it.
     */
    var pendingPhoneNumber : String? = null
    lateinit var mapSection : MapSection


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_detail)
        // The contact is handed over through this shared field rather than the intent, and
        // editButtonClick puts it back before opening the editor.
        contact = ContactsManager.displayingContact
        hasLocation = true
        Answers.getInstance().logCustom(CustomEvent("Viewed_Contact").putCustomAttribute("tapp_contact", if (contact?.tappId != null) "yes" else "no"))
    }

    override fun onResume() {
        super.onResume()
        // A contact flagged as deleted closes the screen instead of being redrawn.
        if (contact?.deleted == true) {
            finish()
            return
        }
        // fillIn reports success through the callback; on failure nothing is rebuilt and the
        // screen keeps whatever adapter it had.
        contact?.fillIn(this, {success ->
            val contact = this.contact
            if (success && contact != null) {

                val profileDataTitles = TappKeys.profileDataTitles

                // Rows are added in a fixed order: job title, phones, emails, websites, addresses.
                val dataItems = mutableListOf<ContactDetail>()

                var firstPhoneNumber : String? = null

                // Titles made only of spaces are skipped, as well as null ones.
                if (contact.jobTitle != null && contact.jobTitle?.isNotBlank() == true) {
                    dataItems.add(ContactDetail(ContactDetailType.TEXT, profileDataTitles[this.getString(R.string.profileDataKeyJobTitle)], contact.jobTitle, null))
                }

                for (phone in contact.phoneNumbers ?: listOf<ContactPhoneNumber>()) {
                    // Labels are upper-cased, with a default per kind: a phone labelled "mobile"
                    // shows "MOBILE", and one with no label shows "PHONE".
                    dataItems.add(ContactDetail(ContactDetailType.PHONE, if (phone.label != null) phone.label?.toUpperCase() ?: "PHONE" else "PHONE", phone.number, null))
                    // The first listed number feeds both buttons below; with no phones it stays
                    // null and the buttons only log when tapped.
                    if (firstPhoneNumber == null) {
                        firstPhoneNumber = phone.number
                    }
                }

                for (email in contact.emailAddresses ?: listOf<ContactEmailAddress>()) {
                    dataItems.add(ContactDetail(ContactDetailType.EMAIL, if (email.label != null) email.label?.toUpperCase() ?: "EMAIL" else "EMAIL", email.address, null))
                }

                for (website in contact.websites ?: listOf<ContactWebsite>()) {
                    dataItems.add(ContactDetail(ContactDetailType.WEBSITE, if (website.label != null) website.label?.toUpperCase() ?: "WEBSITE" else "WEBSITE", website.address, null))
                }

                for (address in contact.addresses ?: listOf<ContactAddress>()) {
                    dataItems.add(ContactDetail(ContactDetailType.ADDRESS, if (address.label != null) address.label?.toUpperCase() ?: "ADDRESS" else "ADDRESS", address.formattedAddress, null))
                }

                val buttons = mutableListOf<ContactDetail>()
                buttons.add(ContactDetail(ContactDetailType.BUTTON_SMS, "Send Message", firstPhoneNumber, null))
                // With no first name the button reads "Call " with a trailing space.
                buttons.add(ContactDetail(ContactDetailType.BUTTON_CALL, "Call ${contact.firstName ?: ""}", firstPhoneNumber, null))

                findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

                // A fresh adapter is built on each resume, so the rows match the contact as just
                // filled in.
                val adapter = SectionedRecyclerViewAdapter()
                detailsSection = ContactDetailsSection(this, dataItems, contact)
                adapter.addSection("details", detailsSection)
                buttonsSection = ContactButtonsSection(this, buttons, contact)
                adapter.addSection("buttons", buttonsSection)
                // The social section is only added when the contact has at least one social
                // account; otherwise the lateinit socialSection is never assigned.
                if (contact.getSocialAccounts().size > 0) {
                    socialSection = ProfileSocialSection(this)
                    adapter.addSection("social", socialSection)

                    for (account in contact.getSocialAccounts()) {
                        when (account.type) {
                            SocialAccountType.INSTAGRAM -> {
                                // A missing user id is passed as an empty string. Each check sets
                                // its flag and refreshes the list only when the answer is yes.
                                SocialManager.checkIfFollowingInstagramUser(account.userId ?: "", {success ->
                                    instagramFriends = success
                                    if (instagramFriends) {
                                        findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
                                    }
                                })
                            }
                            SocialAccountType.TWITTER -> {
                                SocialManager.checkIfFollowingTwitterUser(account.userId ?: "", {success ->
                                    twitterFriends = success
                                    if (twitterFriends) {
                                        findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
                                    } else if (ContactsManager.shouldDoAutoFollows) {
                                        SocialManager.followTwitterUser(account.userId ?: "", {success ->
                                            twitterFriends = success
                                            // Without a Twitter session this runs at once, before the adapter is attached.
                                            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                                        })
                                    }
                                })
                            }
                            SocialAccountType.FACEBOOK -> {
                                SocialManager.checkIfFriendsOnFacebook(account.userId ?: "", {success ->
                                    facebookFriends = success
                                    if (facebookFriends) {
                                        findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
                                    }
                                })
                            }
                        }
                    }
                }
                // The adapter is attached only after the social checks start, so callbacks that
                // arrive later reach it through the RecyclerView.
                findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

                // The map section is added later, only once the relationship or invitation has
                // loaded and is non-null. A relationship wins over an invitation id, matching
                // coordinates above.
                if (contact.hasRelationship()) {
                    contact.getRelationship({ relationship: Relationship? ->
                        if (relationship != null) {
                            mapSection = MapSection(this)
                            adapter.addSection("map", mapSection)
                            findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
                        }
                    })
                } else if (contact.invitationId != null) {
                    contact.getInvitation{ invitation: Invitation? ->
                        if (invitation != null) {
                            mapSection = MapSection(this)
                            adapter.addSection("map", mapSection)
                            findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        })
    }

    /**
     * Every result is forwarded to SocialManager whatever its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SocialManager.handleActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Calls at once when CALL_PHONE is granted. Otherwise it holds the number and asks, and
     * onRequestPermissionsResult places the call.
     */
    fun attemptMakeCall(number: String) {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingPhoneNumber = number
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CALL_PHONE), REQUEST_PHONE_PERMISSIONS)
        } else {
            makeCall(number)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Denied requests, cancelled requests (empty results) and other request codes leave the
        // held number unused.
        if (requestCode == REQUEST_PHONE_PERMISSIONS && grantResults.size > 0 && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            val number = pendingPhoneNumber
            if (number != null) {
                makeCall(number)
            }
        }
    }


    fun cancelButtonClick(view: View?) {
        this.finish()
    }

    /**
     * Clearing shouldDoAutoFollows on every close means a later contact screen will not
     * auto-follow unless something sets the flag again. The slide animation replaces the default
     * exit transition.
     */
    override fun finish() {
        super.finish()
        ContactsManager.shouldDoAutoFollows = false
        overridePendingTransition(R.anim.slideinfromleft, R.anim.slideout)
    }

    /**
     * Reuses the shared displayingContact handoff; this screen rebuilds from its own contact in
     * onResume when it comes back to the front.
     */
    fun editButtonClick(view: View?) {
        val activityIntent = Intent(this, EditContactActivity::class.java)
        ContactsManager.displayingContact = contact
        this.startActivity(activityIntent)
    }
}
