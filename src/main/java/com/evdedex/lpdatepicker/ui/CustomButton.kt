/*
 * Button that, when inflated from XML, takes a font named by the font_name attribute of the
 * CustomTextView styleable and applies it through FontLoader. The context-only constructor skips
 * this step, so a button built in code keeps its default typeface.
 */
package com.evdedex.lpdatepicker.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.evdedex.lpdatepicker.R
import ui.font.FontLoader

class CustomButton : AppCompatButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initFont(context, attrs)
    }

    private fun initFont(context: Context, attrs: AttributeSet?) {
        FontLoader.applyFont(
            this,
            context,
            attrs,
            R.styleable.CustomTextView,
            R.styleable.CustomTextView_font_name
        )
    }
}
