/*
 * Lets the signed-in user edit their profile in a sectioned RecyclerView made of an edit-field
 * section, a social section and a logout section, each built with this activity. On create it
 * fetches the user's account data, copies the text-field and social keys into keyedData, refreshes
 * the list and loads the profile image into the main section's header. Edits flow back through
 * changeValue into keyedData. A photo taken or picked arrives in onActivityResult, where it is
 * resized, shown and saved straight away. Saving validates the required fields, saves the user,
 * then writes keyedData onto the account data and closes, while going back with dirty set asks for
 * confirmation first.
 */
package com.lorvetor.tappandroid


import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast

import com.kaopiz.kprogresshud.KProgressHUD
import com.parse.ParseFile
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.OnKeyboardVisibilityListener
import com.lorvetor.tappandroid.Helpers.TappKeys
import com.lorvetor.tappandroid.Helpers.resized
import com.lorvetor.tappandroid.Managers.SocialManager

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.io.ByteArrayOutputStream

import com.parse.GetDataCallback

import kotlinx.android.synthetic.main.activity_settings.*

val PICK_PROFILE_PHOTO = 0;

class SettingsActivity : AppCompatActivity(), OnKeyboardVisibilityListener {

    /**
     * Holds the working copy of profile values by key. It is filled from the fetched account data
     * and by changeValue, and saveButtonClick reads it back by string-resource keys. Values may be
     * null.
     */
    var keyedData: MutableMap<String, String?> = mutableMapOf()
    /**
     * The sections are set in onCreate before the adapter is attached. onActivityResult and
     * changeValue use mainSection, so they depend on onCreate having run.
     */
    lateinit var mainSection: SettingsEditFieldSection
    lateinit var socialSection: SettingsSocialSection
    lateinit var logoutSection: SettingsLogoutSection
    /**
     * When true, onBackPressed asks before finishing instead of closing at once.
     */
    var dirty = false
    var updating = false
    var shortAnimationDuration: Long = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        recyclerView.layoutManager = LinearLayoutManager(this)
        val sectionsAdapter = SectionedRecyclerViewAdapter()
        mainSection = SettingsEditFieldSection(this)
        sectionsAdapter.addSection("main", mainSection)
        socialSection = SettingsSocialSection(this)
        sectionsAdapter.addSection("social", socialSection)
        logoutSection = SettingsLogoutSection(this)
        sectionsAdapter.addSection("logout", logoutSection)

        setKeyboardVisibilityListener(this)

        recyclerView.adapter = sectionsAdapter

        // The fetch is asynchronous; if there is no current user or the account data comes back
        // null, nothing loads and the fields stay empty. Only keys present in the account data are
        // copied, so missing keys stay absent from keyedData.
        User.currentUser?.fetchAccountData { accountData ->
            if (accountData != null) {
                for (key in TappKeys.textFieldKeys) {
                    if (accountData.has(key)) {
                        keyedData[key] = accountData.getString(key)
                    }
                }
                for (key in TappKeys.socialKeys) {
                    if (accountData.has(key)) {
                        keyedData[key] = accountData.getString(key)
                    }
                }

                // Refreshes every section once keyedData is filled, so the edit fields show the
                // loaded values.
                sectionsAdapter.notifyDataSetChanged()

                // load image
                val profileImageFile = accountData.profileImage
                if (profileImageFile != null) {
                    // The image bytes load in the background, and only the main section's header
                    // is refreshed because the image is shown there. If no bytes arrive, the
                    // header keeps its current image.
                    profileImageFile.getDataInBackground (GetDataCallback() { bytes, e ->
                        if (bytes != null) {
                            var image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                            val recyclerViewAdapter = recyclerView.adapter as? SectionedRecyclerViewAdapter
                            mainSection.image = image
                            recyclerViewAdapter?.notifyHeaderChangedInSection("main")
                        }
                    })
                } else {
                    // With no stored image file, the header is cleared explicitly.
                    val recyclerViewAdapter = recyclerView.adapter as? SectionedRecyclerViewAdapter
                    mainSection.image = null
                    recyclerViewAdapter?.notifyHeaderChangedInSection("main")
                }
            }
        }
    }

    private fun setKeyboardVisibilityListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener) {
        // Keyboard state is measured on the first child of the activity's content view.
        val parentView = (findViewById(android.R.id.content) as ViewGroup).getChildAt(0)
        parentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            private val defaultKeyboardHeightDP = 100
            // The threshold is 100 dp, plus 48 on Lollipop and later, so 148 dp there. It is
            // converted to pixels on each layout; at density 2.0 that is 296 px.
            private val EstimatedKeyboardDP = defaultKeyboardHeightDP + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 48 else 0

            private val rect = Rect()

            private var alreadyOpen = false

            override fun onGlobalLayout() {
                val estimatedKeyboardHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP.toFloat(), parentView.resources.displayMetrics).toInt()
                parentView.getWindowVisibleDisplayFrame(rect)

                val rootView = parentView.rootView
                // heightDiff is the part of the root view not covered by the visible window frame,
                // and a gap at or above the threshold counts as the keyboard being shown. Example:
                // root 1920 px, visible frame 1200 px, so the gap of 720 px is at least 296 px and
                // counts as shown.
                val heightDiff = rootView.height - (rect.bottom - rect.top)
                val isShown = heightDiff >= estimatedKeyboardHeight
                // Global layout fires often, so alreadyOpen makes the listener hear only real
                // changes. It starts false, so the first call comes when the keyboard first
                // appears.
                if (isShown == alreadyOpen) {
                    Log.i("Keyboard state", "Ignoring global layout change...")
                    return
                }
                alreadyOpen = isShown
                onKeyboardVisibilityListener.onKeyboardVisibilityChanged(isShown)
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A granted request 747 opens the camera, and the photo comes back through
        // onActivityResult.
        if (requestCode == 747 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The camera is started with no output location, and onActivityResult reads the photo
            // as a bitmap from the result's data extra.
            var cameraIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
            startActivityForResult(cameraIntent, PICK_PROFILE_PHOTO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Camera and picker results share PICK_PROFILE_PHOTO; a cancelled result or null data
        // skips the image handling but still reaches SocialManager below.
        if (requestCode == PICK_PROFILE_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            val extras = data.extras
            var profileImage: Bitmap? = null

            // A result carrying a data extra is treated as a camera bitmap. Otherwise the result's
            // URI is opened and decoded, and use closes the stream.
            if (extras != null && extras.containsKey("data")) {
                // from camera
                profileImage = extras.get("data") as Bitmap
            } else {
                profileImage = contentResolver.openInputStream(data.data).use { BitmapFactory.decodeStream(it) }
            }

            // The photo is scaled by the resized helper to 250 by 250. A null bitmap, such as from
            // a failed decode, means nothing is shown or saved.
            profileImage = profileImage?.resized(250f, 250f)

            if (profileImage != null) {
                val adapter = recyclerView.adapter as? SectionedRecyclerViewAdapter
                mainSection.image = profileImage
                adapter?.notifyHeaderChangedInSection("main")

                // The photo is compressed to JPEG at quality 80 and saved on the account data at
                // once, apart from the Save button, so Cancel or going back does not undo it.
                val stream = ByteArrayOutputStream()
                profileImage.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                val array = stream.toByteArray()

                val parseFile = ParseFile("profileimage.jpg", array)
                User.currentUser?.accountData?.profileImage = parseFile
                User.currentUser?.accountData?.saveInBackground()
            }
        }

        // Every result, photo or not, is also passed to SocialManager, so social logins started
        // from this screen can complete.
        SocialManager.handleActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Index 0 is ignored and index n maps to textFields[n - 1]; for example, index 1 stores the
     * value under the first field's key.
     */
    fun changeValue(index: Int, value: String) {
        if (index > 0) {
            var field = mainSection.textFields[index - 1]
            keyedData[field.key] = value
        }
    }

    override fun onBackPressed() {
        if (dirty) {
            // The dialog cannot be dismissed by tapping outside, so the user must pick: "Lose
            // Changes" finishes and "Cancel" stays on the screen.
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Are you sure you want to lose your changes?")
                    .setCancelable(false)
                    .setPositiveButton("Lose Changes") { dialog, id ->
                        finish()
                    }
                    .setNegativeButton("Cancel") { dialog, id ->
                        // nothing
                    }
            builder.show()
        } else {
            finish()
        }
    }

    override fun onKeyboardVisibilityChanged(visible: Boolean) {
    }

    /**
     * The checks run in order and report only the first failure: given name, then family name,
     * then at least one of the personal or work phone. A blank value counts as missing.
     */
    fun validate(): Boolean {
        var errorMessage = ""
        if (keyedData[getString(R.string.profileDataKeyGivenName)].isNullOrBlank()) {
            errorMessage = "Please enter your first name."
        } else if (keyedData[getString(R.string.profileDataKeyFamilyName)].isNullOrBlank()) {
            errorMessage = "Please enter your last name."
        } else if (keyedData[getString(R.string.profileDataKeyPersonalPhone)].isNullOrBlank()
                && keyedData[getString(R.string.profileDataKeyWorkPhone)].isNullOrBlank()) {
            errorMessage = "Please enter a phone number."
        }

        if (errorMessage.count() > 0) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
            return false
        }
        else {
            return true
        }
    }

    fun saveButtonClick(view: View) {
        // performSave is local so it can reach this activity's keyedData and callbacks; it runs
        // only after validate passes.
        fun performSave() {
            if (User.currentUser != null) {
                val spinner = KProgressHUD.create(this, KProgressHUD.Style.SPIN_INDETERMINATE)
                        .show()

                // The user is marked as having filled in the profile and saved first; the account
                // data is edited only inside that save's callback.
                User.currentUser?.filledInProfile = true
                User.currentUser?.saveInBackground { e ->
                    val accountData = User.currentUser?.accountData
                    if (accountData != null) {
                        // copy over shown keys if none exist
                        val organization = accountData.organizationName
                        if (organization.isNullOrBlank()) {
                            if(!keyedData[getString(R.string.profileDataKeyCompanyName)].isNullOrBlank()) {
                                accountData.addUnique("professionalKeys", getString(R.string.profileDataKeyCompanyName))
                                accountData.addUnique("shownProfessionalKeys", getString(R.string.profileDataKeyCompanyName))
                            }
                        }
                        val jobTitle = accountData.jobTitle
                        if (jobTitle.isNullOrBlank()) {
                            if(!keyedData[getString(R.string.profileDataKeyJobTitle)].isNullOrBlank()) {
                                accountData.addUnique("professionalKeys", getString(R.string.profileDataKeyJobTitle))
                                accountData.addUnique("shownProfessionalKeys", getString(R.string.profileDataKeyJobTitle))
                            }
                        }
                        val personalEmail = accountData.personalEmailAddress
                        if (personalEmail.isNullOrBlank()) {
                            if(!keyedData[getString(R.string.profileDataKeyPersonalEmail)].isNullOrBlank()) {
                                accountData.addUnique("personalKeys", getString(R.string.profileDataKeyPersonalEmail))
                                accountData.addUnique("shownPersonalKeys", getString(R.string.profileDataKeyPersonalEmail))
                            }
                        }
                        val personalPhone = accountData.personalPhoneNumber
                        if (personalPhone.isNullOrBlank()) {
                            if(!keyedData[getString(R.string.profileDataKeyPersonalPhone)].isNullOrBlank()) {
                                accountData.addUnique("personalKeys", getString(R.string.profileDataKeyPersonalPhone))
                                accountData.addUnique("shownPersonalKeys", getString(R.string.profileDataKeyPersonalPhone))
                            }
                        }
                        val professionalEmail = accountData.professionalEmailAddress
                        if (professionalEmail.isNullOrBlank()) {
                            if(!keyedData[getString(R.string.profileDataKeyWorkEmail)].isNullOrBlank()) {
                                accountData.addUnique("professionalKeys", getString(R.string.profileDataKeyWorkEmail))
                                accountData.addUnique("shownProfessionalKeys", getString(R.string.profileDataKeyWorkEmail))
                            }
                        }
                        val professionalPhone = accountData.professionalPhoneNumber
                        if (professionalPhone.isNullOrBlank()) {
                            if(!keyedData[getString(R.string.profileDataKeyWorkPhone)].isNullOrBlank()) {
                                accountData.addUnique("professionalKeys", getString(R.string.profileDataKeyWorkPhone))
                                accountData.addUnique("shownProfessionalKeys", getString(R.string.profileDataKeyWorkPhone))
                            }
                        }

                        // save keys
                        accountData.personalEmailAddress = keyedData[getString(R.string.profileDataKeyPersonalEmail)]
                        // Edited values replace the stored ones, and a key missing from keyedData
                        // writes null and clears that field.
                        accountData.personalPhoneNumber = keyedData[getString(R.string.profileDataKeyPersonalPhone)]
                        accountData.professionalEmailAddress = keyedData[getString(R.string.profileDataKeyWorkEmail)]
                        accountData.professionalPhoneNumber = keyedData[getString(R.string.profileDataKeyWorkPhone)]
                        accountData.fullName = keyedData[getString(R.string.profileDataKeyFullName)]
                        accountData.givenName = keyedData[getString(R.string.profileDataKeyGivenName)]
                        accountData.familyName = keyedData[getString(R.string.profileDataKeyFamilyName)]
                        accountData.organizationName = keyedData[getString(R.string.profileDataKeyCompanyName)]
                        accountData.jobTitle = keyedData[getString(R.string.profileDataKeyJobTitle)]
                        accountData.snapchatUsername = keyedData[getString(R.string.profileDataKeySnapchat)]

                        // After the account data save, the spinner closes, invitations are checked
                        // and the activity finishes.
                        accountData.saveInBackground { e ->
                            spinner.dismiss()
                            SocialManager.checkForInvitations(this)
                            finish()
                        }
                    }
                    else {
                        // Without account data the user save has already happened but no fields
                        // are written; an error dialog shows and the activity stays open.
                        spinner.dismiss()

                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Error")
                        builder.setMessage("There was a problem saving. Code 1477")
                        builder.setPositiveButton("OK") { dialog, id->
                            // nothing
                        }
                        builder.show()
                    }
                }
            }
        }

        if (validate()) {
            performSave()
        }

    }

    fun cancelButtonClick(view: View) {
        // Cancel goes through the same path as Back, so the dirty confirmation applies here too.
        onBackPressed()
    }

}
