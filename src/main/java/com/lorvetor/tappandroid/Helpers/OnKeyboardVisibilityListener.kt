package com.lorvetor.tappandroid.Helpers

/**
 * Callback contract for reporting when the on-screen keyboard shows or hides.
 */
interface OnKeyboardVisibilityListener {
    fun onKeyboardVisibilityChanged(visible: Boolean)
}
