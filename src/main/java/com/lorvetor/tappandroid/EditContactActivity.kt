/*
 * Edits the contact held in ContactsManager.displayingContact as one sectioned list, and each
 * section wraps that same contact. A photo comes through a permission result, then a camera or
 * picker result that is decoded, shrunk and kept in image. Save copies each detail section's
 * edited lists and deleted items onto the contact and calls saveChanges. Delete confirms first,
 * then calls the contact's delete. Both callbacks hide a progress spinner and then either finish
 * or show an error, while dirty decides whether backing out asks for confirmation.
 */
package com.lorvetor.tappandroid

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.dpizarro.uipicker.library.picker.PickerUISettings
import com.kaopiz.kprogresshud.KProgressHUD
import com.lorvetor.tappandroid.Helpers.resized
import com.lorvetor.tappandroid.Managers.Contact
import com.lorvetor.tappandroid.Managers.ContactsManager
import com.lorvetor.tappandroid.Managers.SocialManager

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import kotlinx.android.synthetic.main.activity_edit_contact.*

class EditContactActivity : AppCompatActivity() {
    // onBackPressed reads this to choose between a discard prompt and closing at once; a
    // successful save or delete resets it to false before finishing.
    var dirty: Boolean = false

    // These are assigned in onCreate only when a contact is being displayed; saveButtonClick reads
    // their edited lists and deletedObjects.
    lateinit var phoneEditSection: DetailEditSection
    lateinit var emailEditSection: DetailEditSection
    lateinit var websiteEditSection: DetailEditSection
    lateinit var mainEditSection: MainEditSection
    lateinit var notesEditSection: NotesEditSection
    lateinit var buttonEditSection: ButtonEditSection
    lateinit var addressEditSection: AddressEditSection

    // Holds the photo chosen in this session, already shrunk by resized(250f, 250f);
    // saveButtonClick copies it onto the contact as it is, null included.
    var image: Bitmap? = null

    var contact: Contact? = null

    var updating: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_contact)

        // When no contact is being displayed, the section setup below is skipped and the list gets
        // no adapter.
        contact = ContactsManager.displayingContact

        contact?.let {
            recyclerView.layoutManager = LinearLayoutManager(this)
            // Sections are added in display order, from main through notes with the button section
            // last, and every section except the button section receives the same contact
            // instance.
            val sectionAdapter = SectionedRecyclerViewAdapter()

            mainEditSection = MainEditSection(this, EditSectionType.EDITSECTION_MAIN, it)
            sectionAdapter.addSection("main", mainEditSection)

            phoneEditSection = DetailEditSection(this, EditSectionType.EDITSECTION_PHONE, it)
            sectionAdapter.addSection("phone", phoneEditSection)

            emailEditSection = DetailEditSection(this, EditSectionType.EDITSECTION_EMAIL, it)
            sectionAdapter.addSection("email", emailEditSection)

            websiteEditSection = DetailEditSection(this, EditSectionType.EDITSECTION_WEBSITE, it)
            sectionAdapter.addSection("website", websiteEditSection)

            addressEditSection = AddressEditSection(this, EditSectionType.EDITSECTION_ADDRESS, it)
            sectionAdapter.addSection("address", addressEditSection)

            notesEditSection = NotesEditSection(this, EditSectionType.EDITSECTION_NOTES, it)
            sectionAdapter.addSection("notes", notesEditSection)

            buttonEditSection = ButtonEditSection(this)
            sectionAdapter.addSection("button", buttonEditSection)

            recyclerView.adapter = sectionAdapter
        }

        val pickerSettings = PickerUISettings.Builder()
                .withItems(listOf("Option 1", "Option 2", "Option 3"))
                .withAutoDismiss(true)
                .withItemsClickables(true)
                .withUseBlur(false)
                .build()
        pickerView.setSettings(pickerSettings)
    }

    // Only grantResults[0] is checked, so an empty array, as from a cancelled request, starts no
    // capture.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Once granted, request code 747 starts image capture, and the photo returns under
        // PICK_PROFILE_PHOTO to onActivityResult.
        if (requestCode == 747 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            startActivityForResult(cameraIntent, com.lorvetor.tappandroid.Onboarding.PICK_PROFILE_PHOTO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PICK_PROFILE_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            var bitmap: Bitmap? = null

            // A camera capture returns its bitmap under the "data" extra; any other result is
            // treated as a picked image URI to decode.
            if (data.extras != null && data.extras.containsKey("data")) {
                // Take a photo!
                bitmap = data.extras["data"] as Bitmap
            } else {
                val imageUri = data.data
                val source = contentResolver.openInputStream(imageUri)
                // use closes the stream after decoding, even if decodeStream throws.
                bitmap = source.use { BitmapFactory.decodeStream(it) }
            }

            // A null bitmap, as from a stream that could not be decoded, leaves image unchanged
            // and skips the refresh.
            var resizedBitmap: Bitmap? = bitmap?.resized(250f, 250f)
            resizedBitmap?.let {
                image = it
                // Rebinds all rows so the sections can pick up the new image.
                recyclerView.adapter.notifyDataSetChanged()
            }
        }

        // This runs for every result, including the photo result handled above, so SocialManager
        // sees each request code.
        SocialManager.handleActivityResult(this, requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // With unsaved changes, closing waits for the user; Cancel only dismisses the dialog and
        // leaves the editor open.
        if (dirty) {
            // Alert user about unsaved changes
            AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to lose your changes?")
                    .setCancelable(false)
                    .setPositiveButton("Lose Changes") { _, _ ->
                        finish()
                    }
                    .setNegativeButton("Cancel") { dialog, _ -> }
                    .show()
        } else {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Every finish applies this, so back, save and delete all leave with the same slide
        // animation.
        overridePendingTransition(R.anim.slideinfromleft, R.anim.slideout)
    }

    fun delete() {
        AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete this contact?")
                .setCancelable(false)
                .setPositiveButton("Delete") { _, _ ->
                    val hud = KProgressHUD(this@EditContactActivity)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .show()
                    // The spinner stays up until the contact's delete callback reports a result.
                    contact?.let {
                        it.delete(this) { result ->
                            hud.dismiss()
                            if (result) {
                                // finish
                                dirty = false
                                finish()
                            } else {
                                // show error
                                AlertDialog.Builder(this)
                                        .setMessage("Sorry, there was a problem deleting this contact.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK") { dialog, _ -> }
                                        .show()
                            }
                        }
                    }
                }
                .setNegativeButton("Cancel") { dialog, _ -> }
                .show()
    }

    // Goes through onBackPressed so the cancel button shares the unsaved-changes prompt; the View
    // parameter lets it serve as a layout click handler.
    fun cancelButtonClick(view : View?) {
        onBackPressed()
    }

    fun saveButtonClick(view: View?) {
        // Deleted items from the phone, email, website and address sections are merged into one
        // list, because saveChanges takes every removal in a single call.
        val itemsToDelete = mutableListOf<Any>()
        phoneEditSection.deletedObjects.forEach { itemsToDelete.add(it) }
        emailEditSection.deletedObjects.forEach { itemsToDelete.add(it) }
        websiteEditSection.deletedObjects.forEach { itemsToDelete.add(it) }
        addressEditSection.deletedObjects.forEach { itemsToDelete.add(it) }

        // The edited lists replace the contact's lists wholesale before saveChanges persists them.
        contact?.phoneNumbers = phoneEditSection.phoneNumbers
        contact?.emailAddresses = emailEditSection.emailAddresses
        contact?.websites = websiteEditSection.websites
        contact?.addresses = addressEditSection.addresses
        contact?.image = image

        val hud = KProgressHUD(this@EditContactActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show()

        // On success dirty is cleared and the editor closes; on failure an error is shown and the
        // edits stay on screen for another attempt.
        contact?.saveChanges(this, itemsToDelete) { result ->
            hud.dismiss()
            if (result) {
                dirty = false
                finish()
            } else {
                AlertDialog.Builder(this)
                        .setMessage("Sorry, there was a problem saving this contact.")
                        .setCancelable(false)
                        .setPositiveButton("OK") { dialog, _ -> }
                        .show()
            }
        }
    }
}
