package com.lorvetor.tappandroid

import android.content.Context
import android.text.Editable
import android.text.TextWatcher

// This class listens for changes in text fields
class TextListener(val context: Context): TextWatcher
{
    //region Variables

    var textChangedAction: ((Editable?, Int) -> Unit)? = null
    // Stays -1 until the owner assigns one.
    var position: Int = -1
    var adapterPosition = -1

    //endregion

    //region TextWatcher Overrides

    override fun afterTextChanged(s: Editable?) {

        // If (the data is not being loaded)
        if (!(context as EditContactActivity).updating) {
            context.dirty = true
            // Only edits made while the activity is not updating mark it dirty and reach the
            // action. The context must be an EditContactActivity, or the cast throws.
            this.textChangedAction?.invoke(s, this.position)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    //endregion
}
