/*
 * Looks up the header views of the contact editor: the name, job title and organization fields and
 * the profile photo. One text watcher is attached to all four text fields when the holder is
 * created, so a single callback hears edits to any of them. The photo view gets no listener here.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.lorvetor.tappandroid.R

class ContactEditMainViewHolder(view: View?, watcher: TextWatcher?): RecyclerView.ViewHolder(view)
{
    // region Properties

    val container = view
    val firstNameEditText = view?.findViewById<EditText>(R.id.firstNameEditText)
    val lastNameEditText = view?.findViewById<EditText>(R.id.lastNameEditText)
    val jobTitleEditText = view?.findViewById<EditText>(R.id.jobTitleEditText)
    val organizationEditText = view?.findViewById<EditText>(R.id.organizationEditText)
    val profilePhotoImageView = view?.findViewById<ImageView>(R.id.profilePhotoImageView)
    val watcher: TextWatcher?

    // endregion

    init
    {
        // If (watcher is provided)
        if (watcher != null) {
            // Attached once per holder, not per bind, so this code never adds the same watcher to
            // a field twice.
            view?.findViewById<EditText>(R.id.firstNameEditText)?.addTextChangedListener(watcher)
            view?.findViewById<EditText>(R.id.lastNameEditText)?.addTextChangedListener(watcher)
            view?.findViewById<EditText>(R.id.jobTitleEditText)?.addTextChangedListener(watcher)
            view?.findViewById<EditText>(R.id.organizationEditText)?.addTextChangedListener(watcher)
        }

        this.watcher = watcher
    }
}
