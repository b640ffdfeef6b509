/*
 * Builds a sectioned RecyclerView section with one profile-photo header and one editable row per
 * key in TappKeys.textFieldKeys. Rows read their starting values from the hosting
 * SetUpProfileActivity's keyedData and send edits back through its changeValue, using a
 * TextListener that holds the row's adapter position. The header shows the bitmap in image, or a
 * placeholder when it is null. Tapping the header opens dialogs that either start a camera or
 * gallery activity with PICK_PROFILE_PHOTO, or clear the photo on the current user's account data.
 * The context is expected to be a SetUpProfileActivity throughout.
 */
package com.lorvetor.tappandroid.Onboarding

import android.Manifest
import android.content.Context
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
import com.lorvetor.tappandroid.R
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class SetUpSection(val context: Context): StatelessSection(SectionParameters.builder()
        .itemResourceId(R.layout.layout_edit_field)
        .headerResourceId(R.layout.layout_profile_photo_header)
        .build()){

    /**
     * Null means no photo is chosen, so the header shows the placeholder and the tap goes straight
     * to the image chooser; the header reads this each time it is bound.
     */
    var image: Bitmap? = null
    /**
     * Built once on first access, with one definition per key in textFieldKeys order; a key with
     * no title gets an empty title, and a key with no data type falls back to NAME.
     */
    val textFields: MutableList<EditFieldDef> by lazy {
        TappKeys.textFieldKeys.map {
            val title: String = TappKeys.profileDataTitles[it] ?: ""
            val dataType: ProfileDataType = TappKeys.profileDataTypes[it] ?: ProfileDataType.NAME

            EditFieldDef(it, title, "", null, dataType)
        }.toMutableList()
    }
    /**
     * One row per field definition, so an item position indexes textFields directly.
     */
    override fun getContentItemsTotal(): Int {
        return textFields.size
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemHolder = holder as? EditFieldViewHolder
        val def = textFields[position]
        itemHolder?.titleTextView?.text = def.title.toUpperCase()
        // Required keys replace the plain title with a starred one; for example, a title "Email"
        // whose key is required shows "EMAIL*".
        if (TappKeys.requiredKeys.contains(def.key)) itemHolder?.titleTextView?.text = "${def.title.toUpperCase()}*"

        (itemHolder?.watcher as? TextListener)?.position = itemHolder?.adapterPosition ?: -1
        // A recycled holder may carry the phone formatter of the field it showed before.
        itemHolder?.editText?.removeTextChangedListener(itemHolder.phoneWatcher)

        // Values come from the activity by key rather than from the definition, so they are kept
        // across recycling; the cast needs the context to be a SetUpProfileActivity.
        val currentValue = (context as SetUpProfileActivity).keyedData.get(def.key)
        // A missing value clears the field so a recycled holder does not keep the text of the row
        // it showed before.
        if (currentValue != null){
            itemHolder?.editText?.setText(SpannableStringBuilder(currentValue))
        }else{
            itemHolder?.editText?.setText(null)
        }


        // Each bind resets the input type for the row's data type; only PHONE re-adds
        // phoneWatcher, and since it was removed above, a holder never carries it twice.
        when(def.dataType){
            ProfileDataType.NAME -> {
                itemHolder?.editText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            }
            ProfileDataType.SCREEN_NAME -> {
                itemHolder?.editText?.inputType = InputType.TYPE_CLASS_TEXT
            }
            ProfileDataType.EMAIL -> {
                itemHolder?.editText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            ProfileDataType.PHONE -> {
                itemHolder?.editText?.inputType = InputType.TYPE_CLASS_PHONE
                itemHolder?.editText?.addTextChangedListener(itemHolder.phoneWatcher)
            }
        }
    }


    /**
     * Every item holder gets its own TextListener, whose position stays -1 until the holder is
     * first bound.
     */
    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return EditFieldViewHolder(view, TextListener(context))
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return ProfilePhotoHeaderViewHolder(view)
    }

    /**
     * Called again on each rebind, so image changes appear only when the header is rebound or when
     * the remove action below updates the views directly.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as? ProfilePhotoHeaderViewHolder

        if (image != null) {
            headerHolder?.profilePhotoImageView?.setImageBitmap(image)
            headerHolder?.textView?.text = "Change Profile Photo"
        } else {
            headerHolder?.profilePhotoImageView?.setImageDrawable(context.resources.getDrawable(R.drawable.placeholder))
            headerHolder?.textView?.text = "Set Profile Photo"
        }

        // The same listener is set on both the photo and its label, so either one opens the same
        // dialogs.
        val clickAction = object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.w("Def", "tapped on profile photo miage view")
                // Kept as a lambda so both the "Choose Photo" action and the no-photo branch show
                // the same chooser.
                val showImageSelector: () -> AlertDialog = {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                    builder.setTitle("How do you want to choose an image?")
                    builder.setPositiveButton("Take a Photo", { dialog, id ->
                        val activity = context as SetUpProfileActivity
                        // Without camera permission, the code asks for it with request code 747
                        // and this tap does not open the camera.
                        if (ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.CAMERA),
                                747)
                        } else {
                            // Camera capture and library picking share PICK_PROFILE_PHOTO as their
                            // request code.
                            activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), PICK_PROFILE_PHOTO)
                        }
                    })
                    builder.setNegativeButton("Choose from Library", { dialog, id ->
                        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        (context as? SetUpProfileActivity)?.startActivityForResult(intent, PICK_PROFILE_PHOTO)
                    })
                    builder.setNeutralButton("Cancel", { dialog, id -> })
                    builder.show()
                }

                // When a photo exists, a menu offers to change it or remove it; otherwise the
                // chooser opens at once.
                if (image != null) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                    builder.setTitle("Profile Photo")
                    builder.setPositiveButton("Choose Photo", { dialog, id ->
                        showImageSelector.invoke()
                    })
                    builder.setNegativeButton("Remove Photo", { dialog, id ->
                        val alert = AlertDialog.Builder(context)
                        alert.setTitle("Are you sure you want to remove your profile photo?")
                        // Removal clears the local bitmap, sets profileImage to null on the
                        // current user's account data, saves it in the background, and resets the
                        // header views in place without a rebind.
                        alert.setPositiveButton("Remove", { dialog, id ->
                            image = null
                            User.getCurrentUser()?.accountData?.profileImage = null
                            User.getCurrentUser()?.accountData?.saveInBackground()
                            headerHolder?.profilePhotoImageView?.setImageDrawable(context.resources.getDrawable(R.drawable.placeholder))
                            headerHolder?.textView?.text = "Set Profile Photo"
                        })
                        alert.setNegativeButton("Cancel", {dialog, id -> })
                        alert.show()
                    })
                    builder.setNeutralButton("Cancel", { dialog, id -> })
                    builder.show()
                } else {
                    showImageSelector.invoke()
                }

            }
        }

        headerHolder?.textView?.setOnClickListener(clickAction)
        headerHolder?.profilePhotoImageView?.setOnClickListener(clickAction)

    }

    /**
     * Sends edits to the activity by row position, not by key, so it relies on the position set
     * during binding.
     */
    class TextListener(val context: Context): TextWatcher{
        public var position: Int = -1
        override fun afterTextChanged(s: Editable?) {
        }

        /**
         * Runs on each change and passes the whole current text; if the holder was never bound,
         * the position sent is -1.
         */
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            (context as? SetUpProfileActivity)?.changeValue(position, text.toString())
            Log.w("Def", "Text for ${position}: $text" )
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

    }
}
