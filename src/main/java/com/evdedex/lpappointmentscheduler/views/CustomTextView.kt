/*
 * Text view counterpart of CustomButton: the two- and three-argument constructors pass the layout
 * attributes, the CustomTextView styleable and its font_name index to TextViewFontHelper, while a
 * view created from code alone keeps its default font.
 */
package com.evdedex.lpappointmentscheduler.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import evrevo.R
import ui.util.TextViewFontHelper

class CustomTextView: AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyCustomFont(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        applyCustomFont(context, attrs)
    }

    private fun applyCustomFont(context: Context, attrs: AttributeSet?){
        TextViewFontHelper.applyCustomFont(this, context, attrs, R.styleable.CustomTextView, R.styleable.CustomTextView_font_name)
    }
}
