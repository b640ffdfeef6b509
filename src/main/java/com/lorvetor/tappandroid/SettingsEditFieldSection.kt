/*
 * Displays a profile photo header above one editable row per key in TappKeys.textFieldKeys, as a
 * section of a sectioned RecyclerView adapter. Each row's value comes from the hosting
 * SettingsActivity's keyedData. Every text change goes back through changeValue, and it sets the
 * activity's dirty flag unless updating is set. The item bind sets updating around its own text
 * changes, so only the user's typing marks the settings as changed. The header opens dialogs to
 * take a photo, pick one from the library or remove the current one, and it expects the context to
 * be a SettingsActivity.
 */
package com.lorvetor.tappandroid

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Log
import android.view.View
import com.lorvetor.tappandroid.Adapters.EditFieldDef
import com.lorvetor.tappandroid.Adapters.EditFieldViewHolder
import com.lorvetor.tappandroid.Adapters.ProfilePhotoHeaderViewHolder
import com.lorvetor.tappandroid.DataObjects.User
import com.lorvetor.tappandroid.Helpers.ProfileDataType
import com.lorvetor.tappandroid.Helpers.TappKeys
import com.lorvetor.tappandroid.Onboarding.PICK_PROFILE_PHOTO
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class SettingsEditFieldSection(val context: Context): StatelessSection(SectionParameters.builder()
    .itemResourceId(R.layout.layout_edit_field)
    .headerResourceId(R.layout.layout_profile_photo_header)
    .build()) {

    /**
     * Current profile photo. When null, the header shows the placeholder and "Set" text, and a tap
     * goes straight to the image source dialog instead of the Choose/Remove dialog.
     */
    var image: Bitmap? = null

    /**
     * Built once on first access with one definition per text field key, in key order, so a row's
     * section position is its index here. A missing title falls back to an empty string and a
     * missing type to NAME.
     */
    val textFields: MutableList<EditFieldDef> by lazy {
        TappKeys.textFieldKeys.map { EditFieldDef(
            it,
            TappKeys.profileDataTitles[it]?: "",
            "",
            null,
            TappKeys.profileDataTypes[it]?: ProfileDataType.NAME
        )}.toMutableList()
    }

    /**
     * One instance per view holder, created in getItemViewHolder. Its position is re-targeted on
     * every bind, so a recycled holder reports changes for the row it currently shows.
     */
    class TextListener(val context: Context) : TextWatcher {

        /**
         * Stays -1 until the first bind, and is also used when the holder has no adapter position.
         */
        var position = -1

        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        /**
         * Runs for programmatic setText too, so changeValue still receives bound values. Only the
         * dirty flag is skipped while the activity is updating.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            (context as? SettingsActivity)?.changeValue(position, s.toString())
            Log.w("Def", "Text for ${position}: ${s}")
            (context as? SettingsActivity)?.let {
                if (!it.updating) {
                    it.dirty = true
                }
            }
        }
    }

    /**
     * Counts only the text rows, because the photo header is handled separately by the header
     * methods.
     */
    override fun getContentItemsTotal(): Int {
        return textFields.size
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The watcher is given the holder's adapter-wide position, not the section-relative
        // position passed to this method.
        var holder = holder as? EditFieldViewHolder
        var field = textFields[position]
        holder?.titleTextView?.setText(field.title.toUpperCase())
        // Required fields get an asterisk after the upper-cased title, for example "EMAIL*".
        if (TappKeys.requiredKeys.contains(field.key) && holder != null){
            holder?.titleTextView?.setText(field.title.toUpperCase() + "*")
        }
        (holder?.watcher as? TextListener)?.position = holder?.adapterPosition?:-1
        // A recycled holder may carry the phone formatter of the field it showed before.
        holder?.editText?.removeTextChangedListener(holder.phoneWatcher)
        // Programmatic text changes must not mark the settings as dirty
        (context as? SettingsActivity)?.updating = true
        (context as SettingsActivity).keyedData[field.key]?.let {
            // The trailing lambda is invoked immediately, so a key with no stored value clears the
            // field instead of leaving text from a recycled row.
            holder?.editText?.setText(SpannableStringBuilder(it))
        } ?: {
            holder?.editText?.setText(null)
        }()
        // inputType is set again on every bind because holders are reused across fields of
        // different types. Setting it re-sets the text, so updating is cleared after it.
        when (field.dataType) {
            ProfileDataType.EMAIL -> {
                holder?.editText?.inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            // The phone watcher was removed earlier in this bind, so re-adding it here keeps at
            // most one copy attached.
            ProfileDataType.PHONE -> {
                holder?.editText?.inputType = InputType.TYPE_CLASS_PHONE
                holder?.editText?.addTextChangedListener(holder.phoneWatcher)
            }
            ProfileDataType.NAME -> {
                holder?.editText?.inputType =  InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME  or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            }
            ProfileDataType.SCREEN_NAME -> {
                holder?.editText?.inputType =  InputType.TYPE_CLASS_TEXT
            }
        }
        (context as? SettingsActivity)?.updating = false

    }

    /**
     * Gives each item holder its own TextListener tied to this section's context.
     */
    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return EditFieldViewHolder(view, TextListener(context))
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return ProfilePhotoHeaderViewHolder(view)
    }

    /**
     * The header's text and click behaviour both depend on whether image is set at bind time.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        var holder = holder as? ProfilePhotoHeaderViewHolder
        if (image != null) {
            holder?.profilePhotoImageView?.setImageBitmap(image)
            holder?.textView?.setText("Change Profile Photo")
        } else {
            holder?.profilePhotoImageView?.setImageDrawable(context.resources.getDrawable(R.drawable.placeholder))
            holder?.textView?.setText("Set Profile Photo")

        }
        // The same listener is attached to both the label and the image, so tapping either opens
        // the same dialogs.
        val listener = View.OnClickListener {
            Log.w("Def", "tapped on profile photo image view")
            // Builds and shows a three-button dialog: camera, library or cancel. Both photo
            // sources report back to the activity under PICK_PROFILE_PHOTO.
            val showImageSelector: (() -> AlertDialog) = {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("How do you want to choose an image?")

                builder.setPositiveButton(
                        "Take a Photo",
                        DialogInterface.OnClickListener(function = { dialog, which ->
                            val activity = context as SettingsActivity
                            if (ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                                // Without camera permission, this tap only requests it with
                                // request code 747 and does not start the capture intent.
                                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 747);
                            } else {
                                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                activity.startActivityForResult(intent, PICK_PROFILE_PHOTO)

                            }
                        }))

                builder.setNegativeButton(
                        "Choose from Library",
                        DialogInterface.OnClickListener(function = { dialog, which ->
                            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            (context as? SettingsActivity)?.startActivityForResult(intent, PICK_PROFILE_PHOTO)
                        }))

                builder.setNeutralButton(
                        "Cancel",
                        DialogInterface.OnClickListener(function = { dialog, which ->
                        }));
                builder.show()
            }
            // With a photo already set, an intermediate dialog offers to replace or remove it
            // before any image source is shown.
            if (image != null) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Profile Photo")

                builder.setPositiveButton(
                        "Choose Photo",
                        DialogInterface.OnClickListener(function = { dialog, which ->
                            showImageSelector.invoke()
                        }));

                // Asks for confirmation first. On Remove it clears the local image and the
                // account's profileImage, saves in the background, and resets the picture to the
                // placeholder, while the label keeps its text until the next bind.
                builder.setNegativeButton(
                        "Remove Photo",
                        DialogInterface.OnClickListener(function = { dialog, which ->
                            val builder = AlertDialog.Builder(context)
                            builder.setTitle("Are you sure you want to remove your profile photo?")
                            builder.setPositiveButton(
                                    "Remove",
                                    DialogInterface.OnClickListener(function = { dialog, which ->

                                        image = null
                                        User.currentUser?.accountData?.profileImage = null
                                        User.currentUser?.accountData?.saveInBackground()
                                        holder?.profilePhotoImageView?.setImageDrawable(context.resources.getDrawable(R.drawable.placeholder))
                                    }))
                            builder.setNegativeButton(
                                    "Cancel",
                                    DialogInterface.OnClickListener(function = { dialog, which ->
                                    }));
                            builder.show()

                        }));

                builder.setNeutralButton(
                        "Cancel",
                        DialogInterface.OnClickListener(function = { dialog, which ->
                        }));
                builder.show()
            } else {
                showImageSelector.invoke()
            }
        }


        // Listeners are set again on every header bind, replacing the ones from the previous bind.
        holder?.textView?.setOnClickListener(listener)
        holder?.profilePhotoImageView?.setOnClickListener(listener)
    }
}
