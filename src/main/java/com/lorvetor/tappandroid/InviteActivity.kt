/*
 * Lets the user pick phone contacts that have no tapp id and invite them by SMS, after saving an
 * Invitation record to Parse. onStart builds the adapter from ContactsManager's shared contact
 * list, fetching contacts first when that list is empty, and loads the current user's profile
 * fields into dataToShare in the background. Each search change narrows the adapter's visible
 * contacts through filterContacts and rebuilds the sticky index with convertToIndexList.
 * sendButtonClick collects one number per selected contact and saves the invitation with
 * dataToShare. Only a successful save opens the SMS composer and closes the activity.
 */
package com.lorvetor.tappandroid

import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.Toast

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.kaopiz.kprogresshud.KProgressHUD
import com.parse.ParseACL
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.parse.SaveCallback
import com.lorvetor.tappandroid.DataObjects.AccountData
import com.lorvetor.tappandroid.DataObjects.Invitation
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.hideAnimated
import com.lorvetor.tappandroid.Helpers.showAnimated
import com.lorvetor.tappandroid.Helpers.stripped
import com.lorvetor.tappandroid.Helpers.TappKeys
import com.lorvetor.tappandroid.Managers.Contact
import com.lorvetor.tappandroid.Managers.ContactsManager
import com.lorvetor.tappandroid.Managers.TappManager

import kotlinx.android.synthetic.main.activity_invite.*
import org.jetbrains.anko.sendSMS
import org.json.JSONArray
import org.json.JSONObject

class InviteActivity : AppCompatActivity() {

    /**
     * Assigned in onStart, so any method that reads it before onStart runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contactsAdapter: ContactsSelectionAdapter

    /**
     * Last query handled by updateSearch; null or blank means no name filter is applied.
     */
    var searchString: String? = null

    /**
     * Stays empty until the account data callback in loadDataToShare runs, so an invite sent
     * earlier carries an empty JSON object.
     */
    var dataToShare: Map<String, String> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onStart binds fastScroller behind the same API check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setContentView(R.layout.activity_invite)
        } else {
            setContentView(R.layout.activity_invite_legacy)
        }

        // Hidden until changedSelection sees a non-empty selection.
        sendFAB.visibility = View.INVISIBLE
    }

    override fun onStart() {
        super.onStart()

        recyclerView.layoutManager = LinearLayoutManager(this)
        // A new adapter is built on every onStart and starts from whatever the shared list holds
        // at that moment.
        contactsAdapter = ContactsSelectionAdapter(this, ContactsManager.contacts.toList())
        recyclerView.adapter = contactsAdapter

        // A populated shared list is reused at once; otherwise the list is refreshed from the
        // fetch callback.
        if (ContactsManager.contacts.size > 0) {
            updateContactsList()
        } else {
            ContactsManager.fetchContacts(this) { updateContactsList() }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fastScroller.bindRecyclerView(recyclerView)
        }

        stickyIndex.bindRecyclerView(recyclerView)
        // When contacts are still being fetched this index may be empty; updateContactsList
        // refreshes it once they arrive.
        stickyIndex.refresh(convertToIndexList(contactsAdapter.contacts))

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                updateSearch(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }
        })

        loadDataToShare()
    }

    fun loadDataToShare() {
        // With no current user nothing runs and dataToShare keeps its previous value.
        User.currentUser?.fetchAccountData {
            val profileData = mutableMapOf<String, String>()
            val accountData: AccountData? = User.currentUser?.accountData

            if (accountData != null) {
                val inviteKeys = arrayOf(
                        resources.getString(R.string.profileDataKeyWorkEmail),
                        resources.getString(R.string.profileDataKeyWorkPhone),
                        resources.getString(R.string.profileDataKeyPersonalEmail),
                        resources.getString(R.string.profileDataKeyPersonalPhone)
                ).toList()

                // Only the four invite contact keys and the full name are copied, and only when
                // the account data holds a non-null value for them.
                for (key in TappKeys.profileDataKeys) {
                    if (inviteKeys.contains(key) || key == resources.getString(R.string.profileDataKeyFullName)) {
                        if (accountData.has(key) && accountData.getString(key) != null) {
                            profileData[key] = accountData.getString(key)
                        }
                    }
                }

                // The name parts are always written, with "" for missing values, and the full name
                // copied in the loop is overwritten here.
                profileData[resources.getString(R.string.profileDataKeyNamePrefix)] = accountData.namePrefix ?: ""
                profileData[resources.getString(R.string.profileDataKeyGivenName)] = accountData.givenName ?: ""
                profileData[resources.getString(R.string.profileDataKeyMiddleName)] = accountData.middleName ?: ""
                profileData[resources.getString(R.string.profileDataKeyFamilyName)] = accountData.familyName ?: ""
                profileData[resources.getString(R.string.profileDataKeyFullName)] = accountData.fullName ?: ""
                // The image URL key is added only when a profile image exists.
                if (accountData.profileImage != null) {
                    profileData[resources.getString(R.string.profileDataKeyProfileImageUrl)] = accountData.profileImage?.url ?: ""
                }
            }

            dataToShare = profileData
        }
    }

    fun updateSearch(query: String?) {
        // A repeated query, including repeated nulls, skips the refiltering and index rebuild.
        if (searchString == query)
            return

        searchString = query

        if (query == null) {
            searchView.clearFocus()
        }

        filterContacts()
        contactsAdapter.notifyDataSetChanged()
        stickyIndex.refresh(convertToIndexList(contactsAdapter.contacts))
    }

    fun filterContacts() {
        val search = searchString
        val allContacts = contactsAdapter.allContacts

        // Keeps contacts with a null or blank tappId and at least one phone number; a contact with
        // tappId "abc" stays hidden even when its name matches.
        val filteredContacts = allContacts.filter { entry ->
            val noTappId = entry.tappId.isNullOrBlank()
            val hasNumbers = (entry.phoneNumbers?.size ?: 0) > 0
            noTappId && hasNumbers
        }

        if (search == null || search.isBlank()) {
            contactsAdapter.contacts = filteredContacts
            return
        }

        // Case-insensitive substring match on display name or sort key, so "ann" matches "Joanna".
        contactsAdapter.contacts = filteredContacts.filter { entry ->
            val nameMatch = entry.displayName?.contains(search, true) == true
            val sortMatch = entry.sortKey?.contains(search, true) == true
            nameMatch || sortMatch
        }
    }

    fun updateContactsList() {
        val contacts = ContactsManager.contacts

        // Takes a snapshot of the shared list as the unfiltered source for filterContacts.
        contactsAdapter.allContacts = contacts.toList()

        filterContacts()

        // Hides the spinner once the first list is shown.
        if (progressBar != null && progressBar.visibility == View.VISIBLE) {
            progressBar.visibility = View.GONE
        }

        contactsAdapter.notifyDataSetChanged()

        stickyIndex?.refresh(convertToIndexList(contactsAdapter.contacts))

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Any permission result, whatever its request code or grant, triggers a contact fetch.
        ContactsManager.fetchContacts(this) { updateContactsList() }
    }

    fun checkPermissions() {
        // Fetch the contacts if the adapter has none yet
        if (contactsAdapter.allContacts.size == 0) {
            ContactsManager.fetchContacts(this) { updateContactsList() }
        }
    }

    /**
     * Returns one character per contact in list order: '#' for a missing, empty or digit-first
     * sort key, otherwise the uppercased first letter; sort keys "smith", "42nd" and "" give ['S',
     * '#', '#'].
     */
    fun convertToIndexList(contacts: List<Contact>): CharArray {
        val output = mutableListOf<Char>()

        for (contact in contacts) {
            val sortKey = contact.sortKey

            if (sortKey != null && sortKey.isNotEmpty()) {
                if (sortKey[0].isDigit()) {
                    output.add('#')
                } else {
                    output.add(sortKey.toUpperCase()[0])
                }
            } else {
                output.add('#')
            }
        }

        return output.toCharArray()
    }

    fun addContactButtonClick(view: View?) {
        startActivity(Intent(this, AddContactActivity::class.java))
        overridePendingTransition(R.anim.fadein, R.anim.donothing)
        // Finishing here means Back from AddContactActivity does not return to this screen.
        finish()
    }

    fun sendButtonClick(view: View?) {
        val selection = contactsAdapter.selection
        // An empty selection returns before any progress HUD is shown.
        if (selection.size == 0)
            return

        val hud = KProgressHUD.create(this, KProgressHUD.Style.SPIN_INDETERMINATE).show()

        val strippedNumbers = mutableListOf<String>()
        val numbers = mutableListOf<String>()
        // Each selected contact contributes its mobile number if it has one, otherwise its first
        // number; contacts with no numbers add nothing.
        for (contact in selection) {
            if ((contact.phoneNumbers?.size ?: 0) > 0) {
                val mobileNum = contact.getMobileNumber()
                if (mobileNum != null) {
                    strippedNumbers += mobileNum.stripped
                    numbers += mobileNum
                } else {
                    val first = contact.phoneNumbers?.first()
                    val num: String? = first?.number
                    if (num != null) {
                        strippedNumbers += num.stripped
                        numbers += num
                    }
                }
            }
        }

        // When no selected contact yielded a number, the HUD is dismissed and nothing is saved or
        // sent.
        if (strippedNumbers.count() > 0) {
            val pendingInvitation = Invitation()
            pendingInvitation.user = User.currentUser
            pendingInvitation.invites = JSONArray(strippedNumbers)
            pendingInvitation.profileData = JSONObject(dataToShare)
            // Restricts the invitation's access to the current user.
            pendingInvitation.acl = ParseACL(User.currentUser)
            val lastLocation = TappManager.lastLocation
            if (lastLocation != null) {
                pendingInvitation.location = ParseGeoPoint(lastLocation.latitude, lastLocation.longitude)
            }
            // done receives null on success and the ParseException on failure. Both paths dismiss
            // the HUD; a success opens the SMS composer with the stripped numbers and closes the
            // activity, a failure is reported and nothing is sent.
            pendingInvitation.saveInBackground(object : SaveCallback {
                override fun done(e: ParseException?) {
                    hud.dismiss()
                    if (e != null) {
                        Toast.makeText(this@InviteActivity, "There was a problem sending the invite: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                        return
                    }
                    // Samsung devices get a comma-separated recipient list, other devices a semicolon-separated one
                    val separator = if (Build.MANUFACTURER.contains("samsung", true)) ", " else "; "
                    // Stripped numbers "5551" and "5552" become "5551, 5552" on Samsung devices
                    // and "5551; 5552" elsewhere.
                    val numListString = strippedNumbers.joinToString(separator)
                    this@InviteActivity.sendSMS(numListString, "Hey check out this app called Tapp. https://invite.example/download")
                    finish()
                }
            })

            // Logged right after the save starts, before its result is known, so it also records
            // invites whose save later fails.
            val inviteEvent = CustomEvent("Sent_Invite")
                    .putCustomAttribute("count", strippedNumbers.count())
                    .putCustomAttribute("new_contact", "no")
            Answers.getInstance().logCustom(inviteEvent)
        } else {
            hud.dismiss()
        }
    }

    fun changedSelection() {
        // Called as the selection changes; the send button appears only while at least one contact
        // is selected.
        if (contactsAdapter.selection.size > 0) {
            sendFAB.showAnimated()
        } else {
            sendFAB.hideAnimated()
        }
    }

    fun cancelButtonClick(view: View) {
        // Closes the screen without saving or sending anything.
        finish()
    }
}
