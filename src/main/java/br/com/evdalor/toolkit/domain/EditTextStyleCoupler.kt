package br.com.evdalor.toolkit.domain

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.EditText

import br.com.evdalor.toolkit.core.util.InvalidData

/**
 * Object use to provide a default way to coupler the attributes values defined into attrs.xml (style) with
 * the target [EditText].
 */
object EditTextStyleCoupler {

    @SuppressLint("ResourceType")
    fun couple(context: Context, attrs: AttributeSet, target: EditText) {
        // obtainStyledAttributes needs the ids in ascending order, which fixes the indices read
        // below: 0 textSize, 2 textColor, 3 text, 4 hint.
        val values = intArrayOf(
            android.R.attr.textSize,
            android.R.attr.textStyle,
            android.R.attr.textColor,
            android.R.attr.text,
            android.R.attr.hint
        )

        val retrievedAttributes: TypedArray = context.obtainStyledAttributes(
            attrs,
            values
        )

        // getText returns null when the attribute is absent, which leaves the hint and text empty.
        target.hint = retrievedAttributes.getText(4)
        target.setText(retrievedAttributes.getText(3))

        setTextColor(retrievedAttributes, target, context)
        setTextSize(retrievedAttributes, target)

        // Recycled only after every value is read, because the TypedArray must not be used once
        // recycled.
        retrievedAttributes.recycle()
    }

    @SuppressLint("ResourceType")
    private fun setTextSize(retrievedAttributes: TypedArray, target: EditText) {
        // getDimension already returns the size in pixels
        retrievedAttributes.getDimension(0, InvalidData.INVALID.float).let {
            // The unit is px because the value is already converted, so it is not scaled a second
            // time as sp.
            if (!InvalidData.isInvalid(it)) target.setTextSize(TypedValue.COMPLEX_UNIT_PX, it)
        }
    }

    @SuppressLint("ResourceType")
    private fun setTextColor(retrievedAttributes: TypedArray, target: EditText, context: Context) {
        // getColor already returns the resolved color value
        retrievedAttributes.getColor(2, InvalidData.INVALID.int).let {
            // A missing color yields the sentinel default, and the EditText then keeps its current
            // color.
            if (!InvalidData.isInvalid(it)) target.setTextColor(it)
        }
    }

}
