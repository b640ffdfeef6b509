/*
 * A one-row section of a sectioned RecyclerView for editing a contact's name, job title,
 * organization and profile photo inside EditContactActivity. Binding fills the fields from the
 * Contact while the activity's updating flag is raised. It then gives the holder's TextListener a
 * callback that writes typed text back to the matching Contact field. Tapping the photo opens
 * dialogs to take a photo or pick one from the library, and both return to the activity with
 * PICK_PROFILE_PHOTO. Another dialog clears the activity's image and redraws the row.
 */
package com.lorvetor.tappandroid

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.View
import com.lorvetor.tappandroid.Adapters.ContactEditMainViewHolder
import com.lorvetor.tappandroid.Adapters.HeaderSpaceViewHolder
import com.lorvetor.tappandroid.Managers.Contact
import com.lorvetor.tappandroid.Onboarding.PICK_PROFILE_PHOTO
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class MainEditSection(context: Context, var type: EditSectionType, val contact: Contact) : StatelessSection(SectionParameters.builder().itemResourceId(R.layout.layout_contact_edit_main).headerResourceId(R.layout.layout_header_space).build()) {

    /**
     * The cast requires the context to be an EditContactActivity; any other context throws when
     * the section is constructed.
     */
    val context: EditContactActivity = context as EditContactActivity

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        // Each item holder gets its own TextListener, whose position and callback are set in
        // onBindItemViewHolder.
        return ContactEditMainViewHolder(view, TextListener(context))
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return HeaderSpaceViewHolder(view)
    }


    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
    }

    override fun getContentItemsTotal(): Int {
        // The section always has exactly one item, which is the edit row.
        return 1
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val h = holder as? ContactEditMainViewHolder
        // updating is true only while the fields and photo are set from the contact. It is cleared
        // before the text callback is installed.
        context.updating = true

        // Null contact fields are shown as empty text.
        h?.firstNameEditText?.setText(SpannableStringBuilder(contact.firstName ?: ""))
        h?.lastNameEditText?.setText(SpannableStringBuilder(contact.lastName ?: ""))
        h?.jobTitleEditText?.setText(SpannableStringBuilder(contact.jobTitle ?: ""))
        h?.organizationEditText?.setText(SpannableStringBuilder(contact.companyName ?: ""))

        // The photo comes from the first source that is present: the activity's image, then the
        // contact's bitmap, then its thumbnail URI, then the placeholder. For example, a contact
        // with a bitmap but no activity image shows its own bitmap.
        if (context.image != null) {
            h?.profilePhotoImageView?.setImageBitmap(context.image)
        } else if (contact.image != null) {
            h?.profilePhotoImageView?.setImageBitmap(contact.image)
        }
        else if (contact.photoThumbnailUri != null) {
            h?.profilePhotoImageView?.setImageURI(Uri.parse(contact.photoThumbnailUri))
        } else {
            h?.profilePhotoImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.placeholder))
        }

        context.updating = false

        (h?.watcher as TextListener).position = position
        (h?.watcher as TextListener).textChangedAction = { editable, i ->
            if (h != null) {
                // Only edits reported for the position captured at this bind are applied, so a
                // stale callback for another position changes nothing.
                if (i == position) {
                    // The check uses reference identity (===) against each field's Editable to
                    // decide which Contact field receives the text.
                    if (editable === h.firstNameEditText?.editableText) {
                        contact.firstName = editable.toString()
                    } else if (editable === h.lastNameEditText?.editableText) {
                        contact.lastName = editable.toString()
                    } else if (editable === h.jobTitleEditText?.editableText) {
                        contact.jobTitle = editable.toString()
                    } else if (editable === h.organizationEditText?.editableText) {
                        contact.companyName = editable.toString()
                    }

                }
            }
        }

        h?.profilePhotoImageView?.setOnClickListener {

            Log.w("Def", "tapped on profile photo image view")

            // This local function is shared by the first-time path and the "Choose Photo" button.
            fun pickNewPhoto() {
                val chooserDialog = AlertDialog.Builder(context)
                chooserDialog.setTitle("How do you want to choose an image?")

                chooserDialog.setPositiveButton("Take a Photo") { _, _ ->
                    if (ContextCompat.checkSelfPermission(context.applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // When permission is missing, the code only requests it with code 747 and
                        // does not open the camera, so the user must tap again after granting it.
                        ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.CAMERA), 747)
                    } else {
                        context.startActivityForResult(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), PICK_PROFILE_PHOTO)
                    }
                }

                chooserDialog.setNegativeButton("Choose from Library") { _, _ ->
                    val pictureActionIntent = Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    // The library picker returns under the same request code as the camera, so the
                    // activity handles both results in one place.
                    context.startActivityForResult(pictureActionIntent, PICK_PROFILE_PHOTO)
                }

                chooserDialog.setNeutralButton("Cancel") { _, _ -> }
                chooserDialog.show()
            }

            // The edit and remove menu appears only when the activity holds an image. If the row
            // shows only the contact's own photo or the placeholder, the tap goes straight to the
            // chooser.
            if (context.image != null) {
                val dialog = AlertDialog.Builder(context)
                dialog.setTitle("Profile Photo")

                dialog.setPositiveButton("Choose Photo") { _,_ -> pickNewPhoto()}
                // Removing the photo needs a second confirmation before the activity's image is
                // cleared.
                dialog.setNegativeButton("Remove Photo") { _,_ ->
                    val confirmDialog = AlertDialog.Builder(context)
                    confirmDialog.setTitle("Are you sure you want to remove your profile photo?")
                    confirmDialog.setPositiveButton("Remove") { _, _ ->
                        context.image = null
                        // Remove and re-insert the row so it is redrawn without the photo
                        val rv = context.findViewById<RecyclerView>(R.id.recyclerView)
                        // h is non-null here, because the listener is attached only through h. Its
                        // position is read before the removal is notified, after which it has none.
                        val position = h!!.adapterPosition
                        rv.adapter.notifyItemRemoved(position)
                        rv.adapter.notifyItemInserted(position)
                    }
                    confirmDialog.setNegativeButton("Cancel") { _, _ -> }
                    confirmDialog.show()
                }
                dialog.setNeutralButton("Cancel") { _,_ -> }
                dialog.show()
            } else {
                pickNewPhoto()
            }

        }
    }
}
