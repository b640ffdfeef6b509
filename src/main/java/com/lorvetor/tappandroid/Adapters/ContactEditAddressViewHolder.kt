/*
 * Looks up the views of an editable address row and attaches one text watcher to all five address
 * fields when the holder is created. The watcher is attached here, not at bind time, so it stays
 * on the same EditTexts as the holder is reused for other rows, and any binding code that sets
 * their text will fire it. The same watcher is kept in a property so binding code can reach it.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.lorvetor.tappandroid.R

class ContactEditAddressViewHolder(view: View?, watcher: TextWatcher?): RecyclerView.ViewHolder(view)
{
    // region Properties

    val container = view
    val streetEditText = view?.findViewById<EditText>(R.id.streetEditText)
    val cityEditText = view?.findViewById<EditText>(R.id.cityEditText)
    val stateEditText = view?.findViewById<EditText>(R.id.stateEditText)
    val postalCodeEditText = view?.findViewById<EditText>(R.id.postalCodeEditText)
    val countryEditText = view?.findViewById<EditText>(R.id.countryEditText)
    val label = view?.findViewById<TextView>(R.id.label)
    val deleteImageButton = view?.findViewById<ImageButton>(R.id.deleteImageButton)
    val labelSection = view?.findViewById<LinearLayout>(R.id.labelSection)
    val watcher: TextWatcher?

    // endregion

    init
    {
        // With a null watcher no listener is added, and edits to these fields go unreported.
        if (watcher != null) {
            view?.findViewById<EditText>(R.id.streetEditText)?.addTextChangedListener(watcher)
            view?.findViewById<EditText>(R.id.cityEditText)?.addTextChangedListener(watcher)
            view?.findViewById<EditText>(R.id.stateEditText)?.addTextChangedListener(watcher)
            view?.findViewById<EditText>(R.id.postalCodeEditText)?.addTextChangedListener(watcher)
            view?.findViewById<EditText>(R.id.countryEditText)?.addTextChangedListener(watcher)
        }

        this.watcher = watcher
    }
}
