/*
 * Looks up the notes EditText of the contact editor and attaches the given watcher to it once,
 * when the holder is made. It also keeps the watcher in a property for the binder.
 */
package com.lorvetor.tappandroid.Adapters

import android.support.v7.widget.RecyclerView
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.lorvetor.tappandroid.R

class ContactEditNotesViewHolder(view: View?, watcher: TextWatcher?): RecyclerView.ViewHolder(view)
{
    // region Properties

    val container = view
    val editText = view?.findViewById<EditText>(R.id.editText)
    val watcher: TextWatcher?

    // endregion

    init
    {
        // If (watcher is provided)
        if (watcher != null) {
            view?.findViewById<EditText>(R.id.editText)?.addTextChangedListener(watcher)
        }

        this.watcher = watcher
    }
}
