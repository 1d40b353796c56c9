package com.dalribex.ui.common.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.View
import android.view.animation.BounceInterpolator
import androidx.appcompat.widget.AppCompatEditText
import com.dalribex.R
import util.DimensionUtils

/**
 * EditText that draws one dot per digit instead of text. Dots are filled up to the text length,
 * and all turn the error colour while an error is set.
 */
class PinView : AppCompatEditText {

    interface OnErrorChangedListener {
        fun onErrorChanged(hasError: Boolean)
    }

    companion object {
        private val defaultDotSize = DimensionUtils.dp(10).toFloat()
        private val defaultDotSpacing = DimensionUtils.dp(20).toFloat()
    }

    var numberOfDigits = 4
        private set
    private var hasError = false
    private var dotSize = defaultDotSize
    private var dotSpacing = defaultDotSpacing
    private var unfilledColor = Color.BLACK
    private var filledColor = Color.BLACK
    private var errorColor = Color.RED

    private var errorListener: OnErrorChangedListener? = null
    private val loggingWatcher: TextWatcher
    private val errorResetWatcher: TextWatcher

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

        loggingWatcher = LoggingTextWatcher()
        addTextChangedListener(loggingWatcher)
        errorResetWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                // A count of 0 replaced characters means an insertion, so typing clears the error.
                // Clearing the text (count > 0) leaves the error in place.
                if (hasError && i1 == 0) { // characters are being added
                    setHasError(false)
                }
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {

            }
        }
        addTextChangedListener(errorResetWatcher)

        //fetch custom attrs
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PinView)
        // The indices address R.styleable.PinView entries; each default matches the field's initial
        // value.
        dotSize = typedArray.getDimension(0, defaultDotSize)
        dotSpacing = typedArray.getDimension(1, defaultDotSpacing)
        unfilledColor = typedArray.getColor(6, Color.BLACK)
        filledColor = typedArray.getColor(5, Color.BLACK)
        errorColor = typedArray.getColor(3, Color.RED)
        val maxPinLength = typedArray.getInteger(2, 4)
        // The length filter and the dot count come from the same value, so no more characters can
        // be typed than there are dots.
        setMaxLength(maxPinLength)
        numberOfDigits = maxPinLength
        // The default 1 has no flag 2 set, so it gives a numeric password keyboard.
        setInput(typedArray.getInteger(4, 1))
        typedArray.recycle()

        background = null
        // Hides the typed characters; only the dots drawn in onDraw show the entry.
        transformationMethod = MaskingTransformationMethod()
        isVerticalScrollBarEnabled = false
        // With no cursor and no selection, every edit happens at the end of the text.
        isCursorVisible = false
        disableTextSelection()
    }

    fun clearError() {
        setErrorAnimated(false)
    }

    fun setErrorEnabled(enabled: Boolean) {
        setErrorAnimated(enabled)
    }

    /**
     * When animated, the error is set and the text cleared as the shake starts. When the shake
     * ends, the error state is cleared, so an animated error shows only while the shake runs.
     */
    fun setErrorAnimated(enabled: Boolean, animated: Boolean = false) {
        if (animated) {
            // Shifts the view 10dp left and bounces it back to 0 over 500ms.
            val animator = ObjectAnimator.ofFloat(this, "translationX", -DimensionUtils.dp(10).toFloat(), 0f)
            animator.apply {
                duration = 500
                interpolator = BounceInterpolator()
                addListener(object : AnimatorListenerAdapter() {

                    override fun onAnimationStart(animation: Animator) {
                        setError(enabled)
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // The animator is local to this call, so its listener is removed once it
                        // has fired.
                        animator.removeListener(this)
                        setHasError(false)
                    }

                })
            }
            animator.start()
        } else {
            setError(enabled)
        }
    }

    private fun clearText() {
        text?.clear()
    }

    /**
     * The error state is set before the text is cleared. The clear removes characters rather than
     * adding them, so the reset watcher keeps the error.
     */
    private fun setError(withError: Boolean) {
        setHasError(withError)
        clearText()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeTextChangedListener(loggingWatcher)
        removeTextChangedListener(errorResetWatcher)
        addTextChangedListener(loggingWatcher)
        addTextChangedListener(errorResetWatcher)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Both watchers are released here; they are added again in onAttachedToWindow if the
        // view is reattached. The error listener stays set.
        removeTextChangedListener(loggingWatcher)
        removeTextChangedListener(errorResetWatcher)
    }

    /**
     * This draws the dots on the screen. The dot diameters all match dotSize, and the space between
     * them is dotSpacing.
     */
    override fun onDraw(canvas: Canvas) {
        // With the defaults (10dp dots, 20dp spacing, 4 digits), centres sit at paddingLeft + 5,
        // 35, 65 and 95dp, vertically centred.
        val radius = dotSize / 2f
        val left = paddingLeft
        var cx = left + radius
        val cy = height / 2f
        for (i in 0 until numberOfDigits) {
            circlePaint.color = colorForIndex(i)
            canvas.drawCircle(cx, cy, radius, circlePaint)
            cx += dotSize + dotSpacing
        }
    }

    private fun colorForIndex(index: Int): Int {

        // Null text counts as 0 entered characters, so every dot is unfilled.
        val textToIndex = text?.length ?: 0

        // Error colour overrides filled and unfilled for every dot.
        return if (hasError) {
            errorColor
        } else {
            if (index < textToIndex) filledColor else unfilledColor
        }
    }

    /**
     * The minimum view width must be at least the width of the dots and the spacing between them
     * plus horizontal padding, but could be more to fill up additional space. The minimum view
     * height must be at least vertical padding plus dot size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With the defaults: 4 × 10 + 3 × 20 = 100dp, plus suggestedMinimumWidth and horizontal
        // padding.
        val dotsWidth = dotSize * numberOfDigits +
                dotSpacing * (numberOfDigits - 1) +
                suggestedMinimumWidth + paddingLeft + paddingRight
        setMeasuredDimension(resolveSizeAndState(dotsWidth.toInt(),
                widthMeasureSpec, 1),
                resolveSizeAndState((dotSize + paddingBottom + paddingTop).toInt(),
                        heightMeasureSpec, 1))
    }

    /**
     * Created on first draw and reused for every dot; only its colour changes per dot.
     */
    private val circlePaint: Paint by lazy {
        CirclePaintFactory()
    }

    private fun setHasError(hasError: Boolean) {
        // Redraws and notifies only when the state actually changes.
        if (hasError != this.hasError) {
            this.hasError = hasError
            invalidate()
            errorListener?.onErrorChanged(this.hasError)
        }
        this.hasError = hasError
    }

    /**
     * Whenever the cursor position is about to be set, set its position to just after the end of
     * the stored text so all operations are done relative to the end of text.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // Pins the caret to the end whenever the selection moves.
        setSelection(text?.length ?: 0)
    }

    fun setOnErrorChangedListener(listener: OnErrorChangedListener) {
        this.errorListener = listener
    }

    private fun setMaxLength(maxLength: Int) {
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    }

    /**
     * Maps the input type flags to a text password or a number password input type.
     * @param pInputType: from xml.
     */
    private fun setInput(pInputType: Int) {
        // Flag 2, with or without flag 1, gives a text password; anything else gives a numeric
        // password.
        val inputType = if (hasInputFlag(pInputType, 1) && hasInputFlag(pInputType, 2)) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else if (hasInputFlag(pInputType, 2)) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        setInputType(inputType)
    }

    private fun hasInputFlag(pInputFlags: Int, pFlag: Int): Boolean {
        // True when every bit of pFlag is set, e.g. 3 has flag 2 because 3 | 2 == 3.
        return pInputFlags or pFlag == pInputFlags
    }

    private class MaskingTransformationMethod : PasswordTransformationMethod() {
        override fun getTransformation(source: CharSequence, view: View): CharSequence {
            return MaskedCharSequence(source)
        }

        /**
         * Reports a space for every character while keeping the real length, so the text takes up
         * room but never shows.
         */
        private class MaskedCharSequence constructor(private val source: CharSequence) : CharSequence {

            override operator fun get(index: Int): Char {
                val stars = " ".toCharArray()
                return stars[0]
            }

            override val length: Int
                get() = source.length

            override fun subSequence(i: Int, i1: Int): CharSequence {
                return source.subSequence(i, i1)
            }
        }
    }

    private fun disableTextSelection() {
        setTextIsSelectable(false)
        isLongClickable = false
        setMovementMethod(null)
        customSelectionActionModeCallback = null
    }
}
