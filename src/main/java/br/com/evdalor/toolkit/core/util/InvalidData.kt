/*
 * Holds one Int sentinel and one Float sentinel in a single-constant enum. A caller can use them
 * as defaults for optional arguments and test for them later with isInvalid. Java reaches both
 * checks statically through @JvmStatic.
 */
package br.com.evdalor.toolkit.core.util

/**
 * Sentinel values that mark an absent Int or Float, such as a resource id that was not given or
 * an attribute that was not set.
 *
 * Use-case
 *
 * typedArray.getColor(index, InvalidData.INVALID.int).let {
 *      if (!InvalidData.isInvalid(it)) target.setTextColor(it)
 * }
 *
 * @property int Never a resource id, and a colour no style uses (-1 would be white)
 * @property float A negative size, which no dimension has
 */
enum class InvalidData(val int: Int, val float: Float) {
    INVALID(Int.MIN_VALUE, -1f);

    companion object {
        @JvmStatic
        fun isInvalid(value: Int): Boolean = value == INVALID.int

        @JvmStatic
        fun isInvalid(value: Float): Boolean = value == INVALID.float
    }
}
