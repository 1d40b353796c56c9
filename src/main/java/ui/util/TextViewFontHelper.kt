/*
 * Sets a TextView's typeface from a font name read from its XML attributes, keeping the view's
 * current style.
 */
package ui.util

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

object TextViewFontHelper {
    fun applyCustomFont(
        textView: TextView,
        context: Context,
        attrs: AttributeSet?,
        customViewResId: IntArray,
        fontId: Int
    ) {

        var typeFaceName: String? = null
        var typeFaceStyle: Int
        val array: TypedArray = context.getTheme().obtainStyledAttributes(
            attrs,
            customViewResId,
            0, 0
        )
        try {
            // fontId is an index into customViewResId, and the TypedArray is recycled even if the
            // read throws.
            typeFaceName = array.getString(fontId)
        } finally {
            array.recycle()
        }

        // Skipped in layout edit mode and when no name is set.
        if (!textView.isInEditMode && !TextUtils.isEmpty(typeFaceName)) {
            try {
                val lower = typeFaceName!!.lowercase(CalendarUtils.getLocale(context))
                // A name containing a dot is loaded as an asset file path; anything else is
                // treated as a system family name.
                val typeFaceNameString = if (lower.contains(".")) {
                    Typeface.createFromAsset(context.assets, typeFaceName)
                } else {
                    Typeface.create(typeFaceName, textView.typeface.style)
                }

                typeFaceStyle = textView.typeface.style
                textView.setTypeface(typeFaceNameString, typeFaceStyle)
            } catch (e: Exception) {
                // Any failure leaves the existing typeface unchanged.
                return
            }
        }
    }
}
