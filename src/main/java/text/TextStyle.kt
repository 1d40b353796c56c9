/*
 * Declares a contract for reading and changing how text is styled: padding, selection range and
 * mode, line count and spacing, color, alpha, typeface, underline, scale and gravity.
 */
package text

import android.graphics.Typeface

interface TextStyle {

    fun getPaddingLeft(): Int
    fun setSelectionMode(selectionMode: SelectionMode)
    fun getSelectionStart(): Int
    fun getSelectionEnd(): Int
    fun getSelectionMode(): SelectionMode
    fun getMaxLines(): Int
    fun getLineSpacing(): Float
    fun setUnderlined(value: Boolean)
    fun setAlpha(value: Int)
    fun getAlpha(): Int
    fun getColor(): Int
    fun getTypeface(): Typeface?
    fun setTypeface(typeface: Typeface?)
    fun setColor(color: Int)
    fun getTextScale(): Float
    fun isUnderlined(): Boolean
    fun getGravity(): Int
    fun getPaddingTop(): Int
    fun getPaddingBottom(): Int

    /**
     * Values that setSelectionMode accepts and getSelectionMode returns.
     */
    enum class SelectionMode {
        FREE_RANGE,
        SINGLE,
        FIXED_RANGE,
    }
}
