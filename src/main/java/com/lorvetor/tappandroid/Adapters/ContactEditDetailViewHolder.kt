/*
 * Looks up the views of a one-field editable contact row and attaches the given text watcher to
 * its EditText once, when the holder is made. The phone formatting watcher is created for each
 * holder but not attached here, so binding code decides when to add or remove it.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.lorvetor.tappandroid.R

class ContactEditDetailViewHolder(view: View?, watcher: TextWatcher?): RecyclerView.ViewHolder(view)
{
    // region Properties

    val container = view
    val editText = view?.findViewById<EditText>(R.id.editText)
    val label = view?.findViewById<TextView>(R.id.label)
    val deleteImageButton = view?.findViewById<ImageButton>(R.id.deleteImageButton)
    val labelSection = view?.findViewById<LinearLayout>(R.id.labelSection)
    val watcher: TextWatcher?
    // Attached only while the row shows a phone number.
    val phoneWatcher = PhoneNumberFormattingTextWatcher()

    // endregion

    init
    {
        if (watcher != null) {
            view?.findViewById<EditText>(R.id.editText)?.addTextChangedListener(watcher)
        }

        // Stored so binding code can reach the same watcher that was attached.
        this.watcher = watcher
    }
}
