/*
 * Runs the main three-page screen: a view pager whose first two pages are profile lists and whose
 * third is the contact list. A header shows the user's name and photo, and the screen also has an
 * edit toggle and a floating action button. Page changes set the header height, the FAB icon, the
 * edit label and the tab colours. The shared editMode flag keeps the edit toggle, pager swiping
 * and the profile fragment's edit state in step. onResume sends the user to login when nobody is
 * signed in and otherwise loads account data; onPause stops the TappManager that onResume started.
 * A new photo flows from profileImageViewClick, through the camera permission result or the
 * picker, into onActivityResult, which resizes, shows and uploads it.
 */
package com.lorvetor.tappandroid

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.transition.TransitionManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.TextView

import com.instacart.library.truetime.TrueTimeRx
import com.parse.ParseCloud
import com.parse.ParseFacebookUtils
import com.parse.ParseFile
import com.parse.ParseUser
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.resized
import com.lorvetor.tappandroid.Helpers.toPxFromDp
import com.lorvetor.tappandroid.Managers.ContactsManager
import com.lorvetor.tappandroid.Managers.TappManager
import com.lorvetor.tappandroid.Onboarding.LoginActivity
import com.lorvetor.tappandroid.Onboarding.PICK_PROFILE_PHOTO

import io.branch.referral.Branch
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.Serializable

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), ProfileListFragment.OnFragmentInteractionListener, ContactListFragment.OnFragmentInteractionListener {

    // Created in onCreate before any listener reads it; its currentPosition and currentFragment
    // decide which page the edit button, FAB and permission forwarding act on.
    lateinit var fragmentAdapter : TabsAdapter

    // Refreshed from ParseUser.getCurrentUser on every onResume; null sends the user to
    // LoginActivity.
    var currentUser : User? = null

    // edit mode for the profile list fragments
    var editMode = false

    // The theme is set before super.onCreate and setContentView, so the inflated views use
    // AppTheme rather than the theme the activity started with.
    override fun onCreate(savedInstanceState: Bundle?) {

        // switch to the app theme
        setTheme(R.style.AppTheme)

        // init branch
        super.onCreate(savedInstanceState)
        // The Branch session starts with the launching intent's URI, and its listener ignores both
        // the result and the error.
        Branch.getInstance().initSession(Branch.BranchReferralInitListener{ _, _ ->

        }, this.intent.data, this)

        // inflate the layout
        setContentView(R.layout.activity_main)

        // The header starts empty until onResume's account fetch fills in the name and picture.
        userNameTextView.text = ""
        userProfileImageView.setImageBitmap(null)

        if (User.currentUser != null) {
            // For a signed-in user the user is refetched in the background only when the returned
            // map has a "changed" key; a null result or an error does nothing.
            ParseCloud.callFunctionInBackground<HashMap<Any, Any>>("checkIds", emptyMap<String, Any>(), { result, _ ->

                if (result != null && result.containsKey("changed"))
                    User.currentUser?.fetchInBackground<User>()
            })
        }

        // setup the tabs adapter
        fragmentAdapter = TabsAdapter(supportFragmentManager)
        viewPager.adapter = fragmentAdapter
        tabStrip.setViewPager(viewPager)

        // add listener to respond to tab changes
        tabStrip.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Any page switch ends edit mode and turns swiping back on, because the edit toggle
            // turned swiping off.
            override fun onPageSelected(position: Int) {
                Log.w("Def", "page changed to " + position.toString() + " old " + fragmentAdapter.currentPosition)

                if (editMode) {
                    editMode = false
                    viewPager.pagingEnabled = true
                }

                // The contact page collapses the header to 0 dp and picks the FAB icon from the
                // fragment's recents mode: close_3 while recents show, recents_1 otherwise.
                // Profile pages restore a 144 dp header and the share icon, and
                // beginDelayedTransition animates the height change.
                if (position == 2) {
                    TransitionManager.beginDelayedTransition(mainLayout)
                    headerConstraintLayout.layoutParams.height = 0.toPxFromDp(this@MainActivity)
                    val fragment = (fragmentAdapter.currentFragment as? ContactListFragment)
                    // The contact fragment rechecks permissions each time its page is selected.
                    fragment?.checkPermissions()
                    if (fragment != null && fragment.recentsMode) {
                        tappFAB.setImageDrawable(resources.getDrawable(R.drawable.close_3))
                    } else {
                        tappFAB.setImageDrawable(resources.getDrawable(R.drawable.recents_1))
                    }
                } else {
                    TransitionManager.beginDelayedTransition(mainLayout)
                    headerConstraintLayout.layoutParams.height = 144.toPxFromDp(this@MainActivity)
                    tappFAB.setImageDrawable(resources.getDrawable(R.drawable.share_3))
                }
                // The label names the account set that the edit toggle acts on; the contact page
                // gets an empty label.
                if (position == 0) {
                    editProfileTextView.text = "Edit Professional Accounts"
                } else if (position == 1) {
                    editProfileTextView.text = "Edit Personal Accounts"
                } else if (position == 2) {
                    editProfileTextView.text = ""
                }

                // set edit mode of profile fragments off
                var fragment = (fragmentAdapter.currentFragment as? ProfileListFragment)
                // This runs only when currentFragment is a ProfileListFragment; otherwise the cast
                // yields null and the call is skipped.
                fragment?.setEditMode(false)

                // Brings back a FAB that the edit toggle hid, but only when it is not visible, so
                // its grow-in animation does not replay on every page change.
                if (tappFAB.visibility != View.VISIBLE) {
                    showFab()
                }

                // Colours the selected tab with the accent and dims the other two; a tab that is
                // not a TextView keeps its colour.
                for (i in 0..2) {
                    val tab = tabStrip.getTabAt(i)
                    if (tab is TextView) {
                        if (i == position) {
                            tab.setTextColor(resources.getColor(R.color.colorAccent))
                        } else {
                            tab.setTextColor(resources.getColor(R.color.colorVeryLightText))
                        }
                    }
                }
            }

        })

        // Handle edit profile button
        // ------------------------------------------------
        editProfileTextView.setOnClickListener {

            // change the edit mode value
            editMode = !editMode

            // tell the current fragment to switch edit modes
            var fragment = (fragmentAdapter.currentFragment as? ProfileListFragment)
            // The flag is flipped first and then passed on, so the fragment and the activity
            // agree; when the current page is not a profile list, only the flag and the label
            // change.
            fragment?.setEditMode(editMode)

            // While editing, swiping is blocked and the FAB is hidden, so the page cannot change
            // mid-edit. On leaving, the label is rebuilt from the page, and any page other than 0
            // counts as personal.
            if (editMode) {
                // if in edit mode, set the text to 'Done'
                editProfileTextView.text = "Done"

                // disable the view pager paging
                viewPager.pagingEnabled = false

                // hide the FAB
                hideFab()
            } else {
                // if not in edit mode, show the edit text based on which page you're on
                editProfileTextView.text = if (fragmentAdapter.currentPosition == 0) "Edit Professional Accounts" else "Edit Personal Accounts"

                // and enable the view pager paging
                viewPager.pagingEnabled = true

                // show the FAB
                showFab()
            }
        }

        // set inital tab colors
        for (i in 0..2) {
            // Same colouring as onPageSelected, with page 0 as the selected tab before any page
            // change has happened.
            val tab = tabStrip.getTabAt(i)
            if (tab is TextView) {
                if (i == 0) {
                    tab.setTextColor(resources.getColor(R.color.colorAccent))
                } else {
                    tab.setTextColor(resources.getColor(R.color.colorVeryLightText))
                }
            }
        }

        // Get the time
        TrueTimeRx.build().initializeRx("time.google.com")
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    // The time sync subscribes on an IO thread, and both success and failure only
                    // log, so nothing here waits for the result.
                    Log.w("Def", "Got date")
                }, Consumer {
                    Log.w("Def", "Could not get the date: ${it.message}")
                })

        // Fetch contacts if we can
        ContactsManager.fetchContactsIfPossible(this, callback = {

        })

        // A launch intent with a "contact" extra opens that contact's detail screen once
        // ContactsManager has fetched it. The contact is handed over through the shared
        // displayingContact field, not through intent extras.
        if (intent != null && intent.extras?.containsKey("contact") == true) {
            ContactsManager.fetchContact(this, intent.extras.getString("contact")) {
                ContactsManager.displayingContact = it
                val intent = Intent(this, ContactDetailActivity::class.java)

                startActivity(intent)
            }
        }
    }

    // Handles the same "contact" extra when the activity is already running; setIntent keeps
    // getIntent in step with the newest intent.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        setIntent(intent)

        if (intent != null && intent.extras?.containsKey("contact") == true) {
            ContactsManager.fetchContact(this, intent.extras.getString("contact")) {
                ContactsManager.displayingContact = it
                val intent = Intent(this, ContactDetailActivity::class.java)

                startActivity(intent)
            }
        }
    }

    // Resets the FAB to transparent and half size before animating it to full size over 200 ms, so
    // it always grows in from the same starting state.
    fun showFab() {
        tappFAB.alpha = 0f
        tappFAB.visibility = View.VISIBLE
        tappFAB.scaleX = 0.5f
        tappFAB.scaleY = 0.5f
        tappFAB.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(200)
                .withEndAction() { ->

                }
                .start()
    }

    // Shrinks and fades the FAB over 200 ms, and only at the end makes it INVISIBLE; it then stops
    // receiving touches but keeps its layout space.
    fun hideFab() {
        tappFAB.animate()
                .alpha(0f)
                .scaleX(0.5f)
                .scaleY(0.5f)
                .setDuration(200)
                .withEndAction() { ->
                    tappFAB.visibility = View.INVISIBLE
                }
    }

    override fun onFragmentInteraction(uri: Uri) {

    }

    override fun onResume() {
        super.onResume()

        // The safe cast yields null both when nobody is signed in and when the signed-in object is
        // not a User.
        currentUser = ParseUser.getCurrentUser() as? User

        // check if there is a current user, if not, display the login screen
        if (currentUser != null) {
            Log.w("Def", "got a user")
        } else {
            // Show the signup or login screen
            Log.w("Def", "no user")

            // finish removes this screen so that Back from login does not return here. The rest of
            // onResume still runs, but currentUser is null, so the account fetch is skipped and
            // only TappManager.startIfPossible is called.
            var intent = Intent(this, LoginActivity::class.java)

            intent.putExtra("test", "value")

            startActivity(intent)

            finish()
        }

        // get the name of the user for the currently selected profile
        currentUser?.fetchAccountData {
            // The name falls back to an empty string when the fetched account data is null.
            userNameTextView.text = it?.fullNameString() ?: ""

            val img = it?.profileImage

            if (img != null)
                // Without an image the placeholder is shown. Otherwise the bytes download in the
                // background and are decoded whole, and a failed download leaves the image view
                // unchanged.
                img.getDataInBackground { data, _ ->
                    // Set image view
                    if (data != null) {
                        var bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                        userProfileImageView.setImageBitmap(bitmap)
                    }
                }
            else {
                userProfileImageView.setImageDrawable(resources.getDrawable(R.drawable.placeholder))
            }
        }

        // start the tapp manager
        TappManager.startIfPossible(this)
    }

    override fun onPause() {
        super.onPause()

        // Stops on every pause what onResume started, so the manager runs only while this screen
        // is in front.
        TappManager.stop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Code 747 is the camera permission request made in profileImageViewClick, which opens the
        // camera once granted; any other code came from the contacts tab, so it goes to the
        // ContactListFragment, which may have asked while the page beside it was shown.
        if (requestCode == 747) { // request code for the camera permission request
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), PICK_PROFILE_PHOTO)
        } else
            supportFragmentManager.fragments.filterIsInstance<ContactListFragment>().firstOrNull()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun settingsButtonClick(v: View?) {
        val intent = Intent(this, SettingsActivity::class.java)

        startActivity(intent)
    }

    fun shareButtonClick(v : View?) {
        val intent = Intent(this, InviteActivity::class.java)

        startActivity(intent)
    }

    fun actionButtonClick(v : View?) {
        // profile stuff
        if (fragmentAdapter.currentPosition < 2) {
            // get the fragment, if its not null, then grab its info and turn it into an intent
            val fragment = (fragmentAdapter.currentFragment as? ProfileListFragment)
            if (fragment != null) {
                // The PROFESSIONAL extra is true only on page 0, which tells TappActivity whether
                // the shared data came from the professional or the personal list.
                val data = fragment.getDataToShare() as Serializable
                val intent = Intent(this, TappActivity::class.java)

                intent.putExtra("PROFESSIONAL", fragmentAdapter.currentPosition == 0)
                intent.putExtra("DATA_TO_SHARE", data)

                startActivity(intent)
            }
        } else {
            (fragmentAdapter.currentFragment as? ContactListFragment)?.let {
                // On the contact page the FAB toggles recents mode and then shows close_3 while
                // recents are on and recents_1 when they are off, matching the icons
                // onPageSelected picks.
                it.setRecents(!it.recentsMode)
                if (!it.recentsMode) {
                    tappFAB.setImageDrawable(resources.getDrawable(R.drawable.recents_1))
                } else {
                    tappFAB.setImageDrawable(resources.getDrawable(R.drawable.close_3))
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result goes to the Facebook utils first, whatever its request code, so their login
        // flows can complete.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data)

        // Only a successful photo result with an intent is handled. The camera returns a bitmap in
        // the "data" extra, while the library returns a content URI that is decoded from a stream.
        if (requestCode == com.lorvetor.tappandroid.PICK_PROFILE_PHOTO && resultCode == Activity.RESULT_OK && data != null) {

            // Chosen image bitmap
            var bitmap : Bitmap? = null

            // Check if the image is from a library photo or the camera
            if (data.extras != null && data.extras!!.containsKey("data")) {
                // Image was taken by the camera
                bitmap = data.extras!!["data"] as Bitmap
            } else {
                // Image was taken from library
                bitmap = contentResolver.openInputStream(data.data).use { BitmapFactory.decodeStream(it) }
            }

            // Resize the bitmap
            bitmap = bitmap?.resized(250.0f, 250.0f)

            // Set image view
            if (bitmap != null) {
                // The resized helper is given 250 by 250 and the result is shown at once. It is
                // then JPEG-compressed at quality 80 and saved as the account's profile image
                // without waiting for the save.
                userProfileImageView.setImageBitmap(bitmap)

                // Upload to Parse
                var stream = ByteArrayOutputStream()

                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)

                var imageFile = ParseFile("profileimage.jpg", stream.toByteArray())

                User.currentUser?.accountData?.profileImage = imageFile
                User.currentUser?.accountData?.saveInBackground()
            }

        }
    }

    fun profileImageViewClick(v : View?) {
        // A local helper, so the first-time path and the Choose Photo option share one chooser.
        // Take a Photo either asks for CAMERA with code 747 or launches capture directly, and the
        // picker and capture paths both return through onActivityResult with PICK_PROFILE_PHOTO.
        fun showImageSelector(): AlertDialog {
            // Take Photo, Choose from Library, or Cancel
            val alert = AlertDialog.Builder(this)
            alert.setTitle("How do you want to choose an image?")
            alert.setPositiveButton("Take a Photo", { _, _ ->
                if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 747)
                } else {
                    startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), PICK_PROFILE_PHOTO)
                }
            })
            alert.setNegativeButton("Choose from Library", { _, _ ->
                val intent = android.content.Intent(android.content.Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(intent, PICK_PROFILE_PHOTO)
            })
            alert.setNeutralButton("Cancel", { _, _ ->

            })
            return alert.show()
        }


        // If image already selected, show diff options
        if (User.currentUser?.accountData?.profileImage != null) {
            // When a photo is already saved, the user first chooses between replacing it, which
            // opens the chooser, and removing it after a confirmation.
            val alert = AlertDialog.Builder(this)
            alert.setTitle("Profile Photo")
            alert.setPositiveButton("Choose Photo", { _, _ ->
                showImageSelector()
            })
            alert.setNegativeButton("Remove Photo", { _, _ ->
                val confirm = AlertDialog.Builder(this)
                confirm.setTitle("Are you sure you want to remove your profile photo?")
                confirm.setPositiveButton("Remove", { _, _ ->
                    User.currentUser?.accountData?.profileImage = null
                    User.currentUser?.accountData?.saveInBackground()
                    userProfileImageView.setImageDrawable(resources.getDrawable(R.drawable.placeholder))
                })
                confirm.setNegativeButton("Cancel", { _, _ ->

                })
                confirm.show()
            })
            alert.setNeutralButton("Cancel", { _, _ ->

            })
            alert.show()
        } else {
            showImageSelector()
        }
    }
}
