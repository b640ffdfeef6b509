package br.com.evdalor.toolkit.core.util

import android.text.Editable
import android.text.TextWatcher

/**
 * Enhanced version of [TextWatcher] in order to implement only the method which needs to be overriden :onTextChanged.
 *
 * Use-case
 *
 * editText.addTextChangedListener(object : EnhancedTextWatcher() {
 *      override fun onTextChanged(text : CharSequence?, start : Int, before : Int, count : Int) {
 *          /* CALLBACK */
 *      }
 * })
 */
abstract class EnhancedTextWatcher : TextWatcher {

    /**
     * Both empty bodies let subclasses implement only onTextChanged, which stays abstract and so
     * must be overridden.
     */
    override fun afterTextChanged(s: Editable?) {
        //Left intentionally blank
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //Left intentionally blank
    }
}
