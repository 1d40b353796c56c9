/*
 * Button that, when inflated with layout attributes, hands them to TextViewFontHelper along with
 * the CustomTextView styleable and its font_name index, so a font named in XML is applied; the
 * context-only constructor has no attributes and skips that step.
 */
package com.evdedex.lpappointmentscheduler.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import evrevo.R
import ui.util.TextViewFontHelper

class CustomButton: AppCompatButton {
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
