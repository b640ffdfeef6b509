/*
 * Stand-alone extension helpers used across the app: text handles and input checks, screen units
 * and bitmap sizing, Parse and JSON data, and button animation. None keep state. putOrRemove backs
 * every property setter on User.
 */
package com.lorvetor.tappandroid.Helpers

import android.content.Context
import android.graphics.Bitmap
import android.support.design.widget.FloatingActionButton
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import com.parse.ParseObject
import org.json.JSONArray

val String.atified: String
    get() {
        if (this.startsWith("@")) return this

        return "@$this"
    }

val String.unatified: String
    get() = when {
        this.startsWith("@") && this.length > 1 -> {this.substring(1)}
        this.startsWith("@") -> ""
        else -> this
    }

/**
 * Keeps digits only, e.g. "(555) 123-4567" gives "5551234567".
 */
val String.stripped: String
    get() = this.replace("[^0-9]".toRegex(), "")

fun String.isValidEmail(): Boolean {
    return !TextUtils.isEmpty(this) && android.util.Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun Int.toPxFromDp(context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources.displayMetrics).toInt()

/**
 * Scales to fit the box while keeping the aspect ratio, enlarging small images too. For example,
 * 400x200 into 100x100: ratio 2 is not below 1, so the height becomes 100/2 and the result is
 * 100x50.
 */
fun Bitmap.resized(maxWidth: Float, maxHeight: Float): Bitmap {
    if (maxHeight > 0 && maxWidth > 0) {
        val width = this.width
        val height = this.height
        val ratioBitmap = width.toFloat() / height.toFloat()
        val ratioMax = maxWidth / maxHeight

        var finalWidth = maxWidth
        var finalHeight = maxHeight
        if (ratioMax > ratioBitmap) {
            finalWidth = maxHeight * ratioBitmap
        } else {
            finalHeight = maxWidth / ratioBitmap
        }
        return Bitmap.createScaledBitmap(this, finalWidth.toInt(), finalHeight.toInt(), true)
    }

    return this
}

/**
 * A null value deletes the key instead of storing null.
 */
fun ParseObject.putOrRemove(key: String, value: Any?) {
    if (value == null) {
        this.remove(key)
    } else {
        this.put(key, value)
    }
}

/**
 * The cast is unchecked, so a wrong element type fails only when the element is used. An empty
 * array gives the empty range 0..-1 and an empty list.
 */
fun <T> JSONArray.toList(): List<T> {
    val returnList = ArrayList<T>()

    (0..(this.length()-1)).forEach { index ->
        this[index]?.let { returnList.add(this[index] as T) }
    }

    return returnList
}

fun FloatingActionButton.hideAnimated() {
    if (this.visibility != View.INVISIBLE) {
        // Once faded, the button is made INVISIBLE, but its alpha and scale stay low until
        // showAnimated resets them.
        animate().alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(200).withEndAction {
            visibility = View.INVISIBLE
        }
    }
}

fun FloatingActionButton.showAnimated() {
    if (this.visibility != View.VISIBLE) {
        // The start values are set before it becomes visible, so it never flashes at full size.
        this.alpha = 0f
        this.visibility = View.VISIBLE
        this.scaleX = 0.5f
        this.scaleY = 0.5f
        animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).withEndAction {  }.start()
    }
}
