/*
 * Collects a name, phone number, country and optional photo for a new contact, then saves an
 * invitation and creates the contact from it. onCreate wires phone formatting and a keyboard
 * watcher, then starts loading the user's profile into dataToShare in the background. The photo
 * dialogs, the camera permission callback and onActivityResult all lead to the shared image field.
 * inviteButtonClick reads image and dataToShare, saves the Invitation, and only then creates the
 * contact, opens its detail screen, sends the SMS and finishes. An invite sent before the profile
 * fetch completes carries an empty profileData.
 */
package com.lorvetor.tappandroid

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.graphics.Rect
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.telephony.PhoneNumberFormattingTextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.kaopiz.kprogresshud.KProgressHUD
import com.parse.ParseACL
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.lorvetor.tappandroid.DataObjects.Invitation
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.OnKeyboardVisibilityListener
import com.lorvetor.tappandroid.Helpers.TappKeys
import com.lorvetor.tappandroid.Helpers.resized
import com.lorvetor.tappandroid.Helpers.stripped
import com.lorvetor.tappandroid.Managers.ContactsManager
import com.lorvetor.tappandroid.Managers.SocialManager
import com.lorvetor.tappandroid.Managers.TappManager
import com.lorvetor.tappandroid.Onboarding.PICK_PROFILE_PHOTO

import java.io.ByteArrayOutputStream

import org.jetbrains.anko.sendSMS
import org.json.JSONArray
import org.json.JSONObject

class AddContactActivity : AppCompatActivity(), OnKeyboardVisibilityListener {


    /**
     * Called only when the shown/hidden state changes, because the layout listener below filters
     * out repeated layouts.
     */
    override fun onKeyboardVisibilityChanged(visible: Boolean) {
        val continueButton = findViewById<ConstraintLayout>(R.id.continueButtonContainer)
        continueButton.visibility = if (visible) View.GONE else View.VISIBLE
    }

    /**
     * Only one permission is requested, so only grantResults[0] is checked. On grant, the camera
     * is launched with PICK_PROFILE_PHOTO, so its photo is handled in onActivityResult the same
     * way as a library pick. A denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 747 is the camera permission request
        if (requestCode == 747 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            startActivityForResult(intent, PICK_PROFILE_PHOTO)
        }
    }

    /**
     * The resized photo. onActivityResult sets it and Remove clears it. profilePhotoClick reads it
     * to pick a dialog, and inviteButtonClick reads it to attach the JPEG.
     */
    var image: Bitmap? = null
    /**
     * Starts empty and is replaced as a whole when loadDataToShare's callback runs.
     */
    var dataToShare: Map<String, String> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contact)
        setKeyboardVisibilityListener(this)
        val phoneText = findViewById<EditText>(R.id.phoneText)
        phoneText.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        loadDataToShare()
    }

    /**
     * Does nothing if there is no current user. If accountData is null when the fetch returns,
     * dataToShare is still replaced, with an empty map.
     */
    fun loadDataToShare() {
        User.currentUser?.fetchAccountData {
            val dataToShare = mutableMapOf<String, String>()
            User.currentUser?.accountData?.let { data ->
                val exempt = listOf(getString(R.string.profileDataKeyWorkEmail), getString(R.string.profileDataKeyWorkPhone), getString(R.string.profileDataKeyPersonalEmail), getString(R.string.profileDataKeyPersonalPhone))
                for (key in TappKeys.profileDataKeys) {
                    // Of the profile keys, only the four contact keys and the full-name key are
                    // copied, and each only when present. For example, a profile with only a work
                    // email yields just that entry from this loop.
                    if ((exempt.contains(key) || key == resources.getString(R.string.profileDataKeyFullName)) && data.has(key) && data.getString(key) != null) {
                        dataToShare[key] = data.getString(key)
                    }
                }
                // Name parts are always written, with null turned into "", so the receiver always
                // gets these keys. The full-name entry from the loop is overwritten here by
                // data.fullName.
                dataToShare[resources.getString(R.string.profileDataKeyNamePrefix)] = data.namePrefix ?: ""
                dataToShare[resources.getString(R.string.profileDataKeyGivenName)] = data.givenName ?: ""
                dataToShare[resources.getString(R.string.profileDataKeyMiddleName)] = data.middleName
                        ?: ""
                dataToShare[resources.getString(R.string.profileDataKeyFamilyName)] = data.familyName
                        ?: ""
                dataToShare[resources.getString(R.string.profileDataKeyFullName)] = data.fullName
                        ?: ""
                data.profileImage?.let { image ->
                    dataToShare[resources.getString(R.string.profileDataKeyProfileImageUrl)] = image.url
                            ?: ""
                }
            }
            // Qualified this is needed because the local map shadows the field.
            this@AddContactActivity.dataToShare = dataToShare
        }
    }

    /**
     * Compares the root view height with the visible window frame on every global layout.
     */
    private fun setKeyboardVisibilityListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener) {
        val parentView: View = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        // The keyboard counts as shown when the visible frame shrinks by more than the estimated keyboard height
        parentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            private val defaultKeyboardHeightDP = 100
            // Threshold is 148dp on API 21+ and 100dp below. At density 3.0, 148dp is 444px. A
            // 1920px root with a 1200px visible frame gives a difference of 720, which counts as
            // shown.
            private val EstimatedKeyboardDP = defaultKeyboardHeightDP + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 48 else 0
            private val rect: Rect = Rect()
            // Starts false, so layouts with the keyboard hidden never notify until it has been
            // shown once.
            private var alreadyOpen = false
            override fun onGlobalLayout() {
                val estimatedKeyboardHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP.toFloat(), parentView.resources.displayMetrics).toInt()
                parentView.getWindowVisibleDisplayFrame(rect)
                val heightDiff = parentView.rootView.height - (rect.bottom - rect.top)
                val isShown = heightDiff >= estimatedKeyboardHeight
                if (isShown == alreadyOpen) {
                    Log.i("Keyboard state", "Ignoring global layout change...")
                    return
                }
                alreadyOpen = isShown
                onKeyboardVisibilityListener.onKeyboardVisibilityChanged(isShown)
            }
        })
    }

    /**
     * Every result is forwarded to SocialManager at the end, whatever its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var photo: Bitmap? = null
        if (requestCode == PICK_PROFILE_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            val extras = data.extras
            // A camera capture with no output URI returns its bitmap in the "data" extra. A
            // library pick returns a content URI, which is decoded instead, and use closes the
            // stream.
            if (extras != null && extras.containsKey("data")) {
                photo = extras["data"] as Bitmap
            } else {
                val photoUri = data.data
                photo = contentResolver.openInputStream(photoUri).use { BitmapFactory.decodeStream(it) }
            }
            val photoResized = photo?.resized(250f, 250f)
            // If decoding gave null, the view, field and label stay as they were.
            if (photoResized != null) {
                findViewById<ImageView>(R.id.profilePhotoImageView).setImageBitmap(photoResized)
                image = photoResized
                val profilePhotoText = findViewById<TextView>(R.id.profilePhotoTextView)
                profilePhotoText.text = "Change Profile Photo"
            }
        }
        SocialManager.handleActivityResult(this@AddContactActivity, requestCode, resultCode, data)
    }

    fun cancelButtonClick(view: View?) {
        finish()
    }

    fun contactListButtonClick(view: View?) {
        val intent = Intent(this, InviteActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fadein, R.anim.donothing)
        finish()
    }

    /**
     * With a photo already set, offers Choose or Remove (Remove asks for confirmation). Without
     * one, it goes straight to the source selector.
     */
    fun profilePhotoClick(view: View?) {
        val showImageSelector = {
            val alert = AlertDialog.Builder(this@AddContactActivity)
            alert.setTitle("How do you want to choose an image?")
            alert.setPositiveButton("Take a Photo") { _, _ ->
                if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 747 must match the code checked in onRequestPermissionsResult, or a granted
                    // permission would not open the camera.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 747)
                } else {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    startActivityForResult(intent, PICK_PROFILE_PHOTO)
                }
            }
            alert.setNegativeButton("Choose from Library") { _, _ ->
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(intent, PICK_PROFILE_PHOTO)
            }
            alert.setNeutralButton("Cancel") { _, _ -> }
            alert.show()
        }
        if (image != null) {
            val alert = AlertDialog.Builder(this@AddContactActivity)
            alert.setTitle("Profile Photo")
            alert.setPositiveButton("Choose Photo") { _, _ ->
                showImageSelector()
            }
            alert.setNegativeButton("Remove Photo") { _, _ ->
                val alert = AlertDialog.Builder(this@AddContactActivity)
                alert.setTitle("Are you sure you want to remove this photo?")
                alert.setPositiveButton("Remove") { _, _ ->
                    image = null
                    // Restores the placeholder and label. Because image is now null, the next
                    // invite carries no photo.
                    findViewById<ImageView>(R.id.profilePhotoImageView).setImageDrawable(resources.getDrawable(R.drawable.placeholder))
                    val profilePhotoText = findViewById<TextView>(R.id.profilePhotoTextView)
                    profilePhotoText.text = "Upload Profile Photo"
                }
                alert.setNegativeButton("Cancel") { _, _ -> }
                alert.show()
            }
            alert.setNeutralButton("Cancel") { _, _ -> }
            alert.show()
        } else {
            showImageSelector()
        }
    }

    /**
     * Returns before any save if validate fails.
     */
    fun inviteButtonClick(view: View?) {
        if (!validate()) {
            return
        }
        // The stripped phone is what goes into invites and createContact.
        val phone = findViewById<EditText>(R.id.phoneText).text.toString().stripped
        // name and location hold the Editable objects. Their text is read with toString only
        // inside the callback, after the save completes.
        val name = findViewById<EditText>(R.id.fullNameText).text
        val location = findViewById<EditText>(R.id.countryText).text
        val hud = KProgressHUD.create(this@AddContactActivity, KProgressHUD.Style.SPIN_INDETERMINATE).show()
        val invitation = Invitation()
        invitation.user = User.currentUser
        val inviteNumbers = arrayListOf<String>()
        inviteNumbers.add(phone)
        invitation.invites = JSONArray(inviteNumbers)
        invitation.profileData = JSONObject(dataToShare)
        // The ACL is built from the current user.
        invitation.acl = ParseACL(User.currentUser)
        val lastLoc = TappManager.lastLocation
        if (lastLoc != null) {
            invitation.location = ParseGeoPoint(lastLoc.latitude, lastLoc.longitude)
        }

        // Local copy, so the JPEG and createContact use the photo as it was at click time even if
        // the field changes during the save.
        val image = this.image
        image?.let {
            var stream = ByteArrayOutputStream()
            // JPEG at quality 80, written to memory and wrapped as a ParseFile on the invitation.
            it.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            val file = ParseFile("profileimage.jpg", stream.toByteArray())
            invitation.image = file
        }

        // The contact is created only inside the save callback, after the invitation save
        // finishes; a failed save is reported and nothing is sent.
        invitation.saveInBackground { e ->
            if (e != null) {
                hud.dismiss()
                Toast.makeText(this@AddContactActivity, "There was a problem sending the invite: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                return@saveInBackground
            }
            // The HUD is dismissed whatever the result. The detail screen opens only for a
            // non-null contact, but the SMS, finish and analytics event run in both cases.
            ContactsManager.createContact(name.toString(), phone, location.toString(), image, invitation, this@AddContactActivity) { contact ->
                hud.dismiss()
                if (contact != null) {
                    ContactsManager.displayingContact = contact
                    val contactDetailIntent = Intent(this@AddContactActivity, ContactDetailActivity::class.java)
                    startActivity(contactDetailIntent)
                }
                // Uses the field's formatted text as it is when the callback runs, not the
                // stripped phone.
                sendSMS(findViewById<EditText>(R.id.phoneText).text.toString(), "Hey check out this app called Tapp. https://invite.example/get")
                finish()
                Answers.getInstance().logCustom(CustomEvent("Sent_Invite").putCustomAttribute("count", 1).putCustomAttribute("new_contact", "yes"))
            }
        }
    }

    /**
     * Checks the name first, so at most one message is shown. The phone is checked only when the
     * name is present, and it is tested after stripped, so text that stripped reduces to blank is
     * rejected.
     */
    fun validate(): Boolean {
        var error = ""
        val name = findViewById<EditText>(R.id.fullNameText)
        if (name.text.isNullOrBlank()) {
            error = "Please enter a full name."
        } else {
            val phone = findViewById<EditText>(R.id.phoneText).text.toString().stripped
            if (phone.isBlank()) {
                error = "Please enter a phone number."
            }
        }
        // Any error shows a long toast and returns false.
        if (error.isNotEmpty()) {
            Toast.makeText(this@AddContactActivity, error, Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }
}
