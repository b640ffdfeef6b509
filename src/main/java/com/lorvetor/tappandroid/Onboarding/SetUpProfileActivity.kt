/*
 * Runs a two-step profile setup. onCreate builds two sectioned lists, one for the main fields and
 * one for social accounts, and hands this activity to both sections. It fills keyedData from the
 * current user's stored account data, and changeValue updates it as the user types. mode 0 shows
 * the field list; continueButtonClick validates it, cross-fades to the social list and sets mode
 * 1, and onBackPressed undoes that. In mode 1 the same button saves the user, refetches it, copies
 * keyedData into AccountData, saves that and opens MainActivity. A camera photo is resized, shown
 * in the main header and uploaded as JPEG, and a layout listener hides the continue bar while the
 * keyboard is up.
 */
package com.lorvetor.tappandroid.Onboarding


import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.kaopiz.kprogresshud.KProgressHUD
import com.parse.GetCallback
import com.parse.GetDataCallback
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.SaveCallback
import com.lorvetor.tappandroid.DataObjects.AccountData
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.OnKeyboardVisibilityListener
import com.lorvetor.tappandroid.Helpers.TappKeys
import com.lorvetor.tappandroid.Helpers.resized
import com.lorvetor.tappandroid.MainActivity
import com.lorvetor.tappandroid.Managers.SocialManager
import com.lorvetor.tappandroid.R
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.io.ByteArrayOutputStream

/**
 * The same request code is used to launch the camera in onRequestPermissionsResult and to check
 * the result in onActivityResult. Declared at top level, so any code in the module can use it.
 */
val PICK_PROFILE_PHOTO = 0

class SetUpProfileActivity : AppCompatActivity(), OnKeyboardVisibilityListener {

  /**
   * Both sections are lateinit and assigned in onCreate; reading one earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var mainSection: SetUpSection
  lateinit var socialSection: SocialSection
  /**
   * 0 is the field-entry step and 1 is the social-account step. Only continueButtonClick and
   * onBackPressed switch it, and validate checks fields only in 0.
   */
  var mode = 0
  /**
   * Maps a field key to its value. onCreate fills it from stored data, changeValue updates it, and
   * the mode-1 save reads it. Keys come from TappKeys and the profileDataKey string resources.
   */
  var keyedData = mutableMapOf<String, String>()

  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_set_up_profile)
    title = "Set Up Profile"

    val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
    recyclerView.layoutManager = LinearLayoutManager(this)

    val adapter = SectionedRecyclerViewAdapter()
    mainSection = SetUpSection(this)
    adapter.addSection("main", mainSection)

    recyclerView.adapter = adapter

    val socialRecyclerView = findViewById<RecyclerView>(R.id.socialRecyclerView)
    socialRecyclerView.layoutManager = LinearLayoutManager(this)

    val socialAdapter = SectionedRecyclerViewAdapter()
    socialSection = SocialSection(this)
    socialAdapter.addSection("social", socialSection)

    socialRecyclerView.adapter = socialAdapter

    setKeyboardVisibilityListener(this)
    // The fetch runs asynchronously, so both lists first render with an empty keyedData. With no
    // current user nothing is loaded. Only keys present in the account data are copied, so absent
    // keys stay missing rather than becoming empty strings.
    User.getCurrentUser()?.fetchAccountData { accountData ->
      if (accountData != null) {
        TappKeys.textFieldKeys.forEach { key ->
          if (accountData.has(key)) {
            keyedData[key] = accountData.getString(key)
          }
        }

        TappKeys.socialKeys.forEach { key ->
          if (accountData.has(key)) {
            keyedData[key] = accountData.getString(key)
          }
        }

        adapter.notifyDataSetChanged()
        socialAdapter.notifyDataSetChanged()

        val profileImage = accountData.profileImage
        if (profileImage != null) {
          // The image bytes download in the background. A null result leaves the header as it was;
          // otherwise the decoded bitmap goes into the "main" header.
          profileImage.getDataInBackground(GetDataCallback { bytes, _ ->
            if (bytes != null) {
              // decodeByteArray returns null for data it cannot decode, so the header image can
              // end up null here.
              val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
              val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
              val adapter = recyclerView.adapter as? SectionedRecyclerViewAdapter

              mainSection?.image = bitmap
              adapter?.notifyHeaderChangedInSection("main")
            }
          })
        } else {
          // With no stored image the header is refreshed with a null image.
          var recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
          val adapter = recyclerView.adapter as? SectionedRecyclerViewAdapter
          mainSection?.image = null
          adapter?.notifyHeaderChangedInSection("main")
        }
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // Refreshes the user, then fetches its account data if not yet fetched. Neither result is used
    // here, and both callback errors are ignored.
    User.getCurrentUser()?.fetchInBackground(GetCallback<User> { _, _ -> User.getCurrentUser()?.accountData?.fetchIfNeededInBackground<AccountData>() })
  }

  private fun setKeyboardVisibilityListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener) {
    // The first child of android.R.id.content is the root view inflated from
    // activity_set_up_profile.
    val parentView = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
    parentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

      private var alreadyOpen = false
      private val defaultKeyboardHeightDP = 100
      // 100 dp, plus 48 on API 21 and newer, so 148 dp there.
      private val EstimatedKeyboardDP = defaultKeyboardHeightDP + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 48 else 0
      private val rect = Rect()

      // The keyboard counts as shown when the visible frame is smaller than the root view by at least the estimated keyboard height.
      override fun onGlobalLayout() {

        // dp is converted to pixels for this screen: 148 dp at density 2.0 gives 296 px.
        val estimatedKeyboardHeight = TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP.toFloat(), parentView.getResources().getDisplayMetrics())
            .toInt()
        parentView.getWindowVisibleDisplayFrame(rect)
        // For example, a root height of 1920 px and a visible frame 1000 px tall give a difference
        // of 920, which is at least 296, so the keyboard counts as shown.
        val heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top)
        val isShown = heightDiff >= estimatedKeyboardHeight

        // Global layout fires often, so only a change of state reaches the listener.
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
   * GONE removes the continue bar from the layout while the keyboard is up; it comes back when the
   * keyboard closes.
   */
  override fun onKeyboardVisibilityChanged(isVisible: Boolean) {

    if (isVisible) {
      findViewById<ConstraintLayout>(R.id.continueButtonContainer).visibility = View.GONE
    } else {
      findViewById<ConstraintLayout>(R.id.continueButtonContainer).visibility = View.VISIBLE
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Request 747 launches the camera once the permission is granted, and the capture returns
    // through onActivityResult as PICK_PROFILE_PHOTO.
    if (requestCode == 747 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      var intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
      startActivityForResult(intent, PICK_PROFILE_PHOTO)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Camera results are handled here. Every result, including this one, is also passed to
    // SocialManager at the end.
    if (requestCode == PICK_PROFILE_PHOTO && resultCode == Activity.RESULT_OK && data != null) {

      // ACTION_IMAGE_CAPTURE without an output URI returns a small Bitmap in the "data" extra.
      // Otherwise the image is read from the URI in the Intent.
      val cameraBitmap = if (data.extras != null && data.extras.containsKey("data")) data.extras.get("data") as Bitmap else null
      val bitmap = if (cameraBitmap != null) cameraBitmap else {
        contentResolver.openInputStream(data.data).use { BitmapFactory.decodeStream(it) }
      }

      // The 250 by 250 result from the resized helper is both displayed and uploaded.
      val resizedBitmap = if (bitmap != null) bitmap.resized(250f, 250f) else null

      if (resizedBitmap != null) {

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recyclerView.adapter as? SectionedRecyclerViewAdapter

        mainSection?.image = resizedBitmap
        adapter?.notifyHeaderChangedInSection("main")

        val stream = ByteArrayOutputStream()
        // Compressed as JPEG at quality 80 into memory; those bytes become the uploaded file.
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        val bytes = stream.toByteArray()

        val parseFile = ParseFile("profileimage.jpg", bytes)

        // With no current user or no account data, the photo is shown but not stored.
        User.getCurrentUser()?.accountData?.profileImage = parseFile
        User.getCurrentUser()?.accountData?.saveInBackground()
      }
    }

    SocialManager.handleActivityResult(this, requestCode, resultCode, data)
  }

  /**
   * Index 0 is ignored, and index n writes to mainSection.textFields[n - 1]. For example, index 3
   * stores under textFields[2].key. An index past the end of the list throws.
   */
  fun changeValue(index: Int, value: String) {
    if (index > 0) {
      val field = mainSection.textFields.get(index - 1)
      keyedData[field.key] = value
    }
  }

  fun continueButtonClick(view: View?) {

    if (mode == 0) {

      // In mode 0, validate requires a given name, a family name and at least one phone number.
      if (!validate()) return

      findViewById<Button>(R.id.continueButton).setText("Create Account").also {
        mode = 1
      }

      // Alpha is set to 0 before the list is made visible, so the fade starts from transparent
      // instead of flashing in.
      findViewById<RecyclerView>(R.id.socialRecyclerView).setAlpha(0f).also {
        findViewById<RecyclerView>(R.id.socialRecyclerView).visibility = View.VISIBLE
      }

      findViewById<RecyclerView>(R.id.socialRecyclerView).animate().alpha(1f).setDuration(shortAnimationDuration).setListener(null)
      // The field list becomes INVISIBLE only after its fade ends, so it stops taking touches but
      // keeps its layout space.
      findViewById<RecyclerView>(R.id.recyclerView).animate().alpha(0f).setDuration(shortAnimationDuration).setListener(null).withEndAction {
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.INVISIBLE
      }

      findViewById<TextView>(R.id.titleTextView).text = "Connect Accounts"

      // The local view shadows the parameter; it clears focus and hides the keyboard as the field
      // list leaves.
      val view = currentFocus
      if (view != null) {
        view.clearFocus()
        val imm = (getSystemService(Activity.INPUT_METHOD_SERVICE)) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
      }
    } else {

      // validate has no checks for mode 1, so here it returns true.
      if (!validate()) return
      if (User.getCurrentUser() == null) return

      // The HUD stays up until the final save callback or the error alert dismisses it.
      val hud = KProgressHUD.create(this, KProgressHUD.Style.SPIN_INDETERMINATE)
          .show()

      // The steps run in order: save the user with filledInProfile, refetch it, fetch its account
      // data if needed, write the fields, then save. Each callback ignores its ParseException and
      // goes on to the next step.
      User.getCurrentUser()?.filledInProfile = true
      User.getCurrentUser()?.saveInBackground(object : SaveCallback {
        override fun done(e: ParseException?) {
          User.getCurrentUser()?.fetchInBackground(GetCallback<User> { _, _ ->
            val accountData = User.getCurrentUser()?.accountData
            if (accountData != null) {
              accountData.fetchIfNeededInBackground(GetCallback<AccountData> { _, _ ->

                accountData.snapchatUsername = keyedData[getString(R.string.profileDataKeySnapchat)]
                accountData.personalEmailAddress = keyedData[getString(R.string.profileDataKeyPersonalEmail)]
                accountData.personalPhoneNumber = keyedData[getString(R.string.profileDataKeyPersonalPhone)]
                accountData.professionalEmailAddress = keyedData[getString(R.string.profileDataKeyWorkEmail)]
                accountData.professionalPhoneNumber = keyedData[getString(R.string.profileDataKeyWorkPhone)]
                accountData.fullName = keyedData[getString(R.string.profileDataKeyFullName)]
                accountData.givenName = keyedData[getString(R.string.profileDataKeyGivenName)]
                accountData.familyName = keyedData[getString(R.string.profileDataKeyFamilyName)]
                accountData.organizationName = keyedData[getString(R.string.profileDataKeyCompanyName)]
                accountData.jobTitle = keyedData[getString(R.string.profileDataKeyJobTitle)]

                // addUnique adds a key only if the array does not already hold it, so running
                // setup again does not duplicate keys. No key is removed, so a cleared field keeps
                // its key.
                val nonBlankFilter = { string: String? -> (string != null && string.isNotBlank()) }

                if (nonBlankFilter(keyedData[getString(R.string.profileDataKeyCompanyName)])) accountData.addUnique("professionalKeys", getString(R.string.profileDataKeyCompanyName))
                if (nonBlankFilter(keyedData[getString(R.string.profileDataKeyJobTitle)])) accountData.addUnique("professionalKeys", getString(R.string.profileDataKeyJobTitle))

                if (nonBlankFilter(keyedData[getString(R.string.profileDataKeyPersonalEmail)])) accountData.addUnique("personalKeys", getString(R.string.profileDataKeyPersonalEmail))
                if (nonBlankFilter(keyedData[getString(R.string.profileDataKeyPersonalPhone)])) accountData.addUnique("personalKeys", getString(R.string.profileDataKeyPersonalPhone))
                if (nonBlankFilter(keyedData[getString(R.string.profileDataKeyWorkEmail)])) accountData.addUnique("professionalKeys", getString(R.string.profileDataKeyWorkEmail))
                if (nonBlankFilter(keyedData[getString(R.string.profileDataKeyWorkPhone)])) accountData.addUnique("professionalKeys", getString(R.string.profileDataKeyWorkPhone))

                // The shown lists take personalKeys and professionalKeys as read after the
                // addUnique calls above.
                accountData.shownPersonalKeys = accountData.personalKeys
                accountData.shownProfessionalKeys = accountData.professionalKeys

                accountData.saveInBackground(object : SaveCallback {
                  override fun done(e: ParseException?) {

                    // The HUD is dismissed and navigation goes ahead whether or not the save
                    // reported an error.
                    hud.dismiss()

                    SocialManager.checkForInvitations(this@SetUpProfileActivity)

                    var intent = Intent(this@SetUpProfileActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                  }
                })

                // The event is logged as soon as the save starts, before it completes.
                Answers.getInstance().logCustom(CustomEvent("Finished_Profile_Setup"))
              })
            } else {
              // Reached when the refetched user has no account data.
              hud.dismiss()

              var alert = AlertDialog.Builder(this@SetUpProfileActivity)
              alert.setTitle("Error")
              alert.setMessage("There was a problem saving. Code 1477A")
              alert.setPositiveButton("OK", { _, _ -> })
              alert.show()
            }
          })
        }
      })
    }
  }

  /**
   * In mode 1, Back returns to the field step, mirroring the mode-0 branch of continueButtonClick.
   * Only in mode 0 does Back leave the activity.
   */
  override fun onBackPressed() {
    if (mode == 1) {
      findViewById<Button>(R.id.continueButton).setText("Continue").also {
        mode = 0
      }

      findViewById<RecyclerView>(R.id.recyclerView).setAlpha(0f).also {
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
      }

      findViewById<RecyclerView>(R.id.recyclerView).animate().alpha(1f).setDuration(shortAnimationDuration).setListener(null)
      findViewById<RecyclerView>(R.id.socialRecyclerView).animate().alpha(0f).setDuration(shortAnimationDuration).setListener(null).withEndAction {
        findViewById<RecyclerView>(R.id.socialRecyclerView).visibility = View.INVISIBLE
      }

      findViewById<TextView>(R.id.titleTextView).text = "Set Up Account"
    } else {
      super.onBackPressed()
    }
  }

  /**
   * Only mode 0 is checked, and the toast shows the first missing item. For example, given name
   * "Ann" with a blank family name shows "Please enter your last name." and returns false.
   */
  fun validate(): Boolean {

    var error = ""

    when (mode) {
      0 -> if (keyedData[getString(R.string.profileDataKeyGivenName)].isNullOrBlank()) {
        error = "Please enter your first name."
      } else if (keyedData[getString(R.string.profileDataKeyFamilyName)].isNullOrBlank()) {
        error = "Please enter your last name."
      } else if (keyedData[getString(R.string.profileDataKeyPersonalPhone)].isNullOrBlank() && keyedData[getString(R.string.profileDataKeyWorkPhone)].isNullOrBlank()) {
        error = "Please enter a phone number."
      }
    }

    if (error.length > 0) {
      val toast = Toast.makeText(this, error, Toast.LENGTH_LONG)
      toast.show()
      return false
    }

    return true
  }

  /**
   * Fade length in milliseconds for both cross-fades. It is set when the object is constructed,
   * before onCreate runs, even though it is declared last.
   */
  var shortAnimationDuration: Long = 200
}
