package util

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ViewSwitcher

/** Small view animations used by the login dialogs. */
object AnimationUtils2 {
    /** Cross-fades the switcher's views: the new one fades from [from] to [to], the old one back. */
    @JvmStatic
    fun setFadeAnimation(switcher: ViewSwitcher, from: Float, to: Float, durationMs: Long) {
        switcher.inAnimation = AlphaAnimation(from, to).apply { duration = durationMs }
        switcher.outAnimation = AlphaAnimation(to, from).apply { duration = durationMs }
    }

    /** Moves the view sideways by [offsetPx] over [durationMs], after [delayMs]. */
    @JvmStatic
    fun createShakeAnimator(view: View, offsetPx: Int, durationMs: Int, delayMs: Int): ObjectAnimator =
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, offsetPx.toFloat()).apply {
            duration = durationMs.toLong()
            startDelay = delayMs.toLong()
        }

    /** Moves the view sideways to [toPx] over [durationMs]. */
    @JvmStatic
    fun createTranslationAnimator(view: View, toPx: Int, durationMs: Int): ObjectAnimator =
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, toPx.toFloat()).apply { duration = durationMs.toLong() }

    @JvmStatic
    fun hide(view: View) {
        view.visibility = View.GONE
    }
}
