/*
 * Applies a font named in a styled attribute to a TextView, skipping edit mode and empty values.
 * Names containing a dot load from assets, and others go through Typeface.create with the view's
 * current style. Any exception leaves the typeface unchanged.
 */
package ui.font

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import app.daterange.CalendarHelper

object FontLoader {
    fun applyFont(
        textView: TextView,
        context: Context,
        attrs: AttributeSet?,
        styleable: IntArray,
        fontIndex: Int,
    ) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, styleable, 0, 0)
        val font = try {
            typedArray.getString(fontIndex)
        } finally {
            // Recycling in finally returns the TypedArray even if getString throws.
            typedArray.recycle()
        }

        if (!textView.isInEditMode && !font.isNullOrEmpty()) {
            try {
                val isAsset = font.lowercase(CalendarHelper.getLocale(context)).contains(".")

                val typeface =
                    if (isAsset) {
                        Typeface.createFromAsset(context.assets, font)
                    } else {
                        Typeface.create(font, textView.typeface.style)
                    }

                textView.setTypeface(typeface, textView.typeface.style)
            } catch (ignore: Exception) {
            }
        }
    }
}
