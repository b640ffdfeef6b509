package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorvetor.tappandroid.R

class EditFieldViewHolder(view: View?, watcher: TextWatcher?): RecyclerView.ViewHolder(view)
{
    //region Properties

    val titleTextView = view?.findViewById<TextView>(R.id.titleTextView)
    val editText = view?.findViewById<EditText>(R.id.editText)
    val valueTextView = view?.findViewById<TextView>(R.id.valueTextView)
    val watcher: TextWatcher?
    // Attached only while the row shows a phone number.
    val phoneWatcher = PhoneNumberFormattingTextWatcher()

    //endregion

    init {

        // Note: We need a new instance of TextWatcher per ViewHolder

        // If (watcher is defined)
        if (watcher != null) {
            // Only editText is observed, not valueTextView. A watcher shared between holders would
            // receive edits from several rows' fields at once.
            view?.findViewById<EditText>(R.id.editText)?.addTextChangedListener(watcher)
        }

        this.watcher = watcher
    }
}
