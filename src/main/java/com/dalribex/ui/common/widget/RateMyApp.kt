/*
 * Shows a rate-the-app prompt whose content is inflated from a layout. Its two buttons get
 * listener objects that hold this view and call its internal hooks. Rating opens a store intent
 * only when one can be handled, and it records an entry date and flag in app preferences first.
 * Dismissing slides the view down and hides it.
 */
package com.dalribex.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import app.session.AppPreferences
import app.session.AuthFacade
import com.dalribex.R
import com.dalribex.ui.MainActivity
import com.dalribex.MainApplication
import com.dalribex.ViewIds
import extensions.setClickListener
import util.AnimationUtils2
import app.content.Clock
import util.DeepLinkUtils
import util.DimensionUtils

class RateMyApp : FrameLayout {

    private val MAX_WIDTH = DimensionUtils.dp(440)
    internal val analyticsManager: AuthFacade

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        LayoutInflater.from(context).inflate(R.layout.rma_view_content, this)
        // The context must be a MainActivity. With any other context, this cast throws
        // ClassCastException during construction.
        analyticsManager = (context as MainActivity).logger
        findViewById<Button>(ViewIds.notNowButton).setClickListener(NotNowClickListener(this))
        findViewById<Button>(ViewIds.rateUsButton).setClickListener(RateUsClickListener(this))
    }

    internal fun rateFromListener() {
        openStoreRating()
    }

    internal fun dismissFromListener() {
        dismissView()
    }

    private fun openStoreRating() {
        val intent = DeepLinkUtils.storeIntent()
        if (DeepLinkUtils.canHandle(context, intent)) {
            // The preferences are written before startActivity and only when the intent can be
            // handled. If it cannot, nothing is recorded or started here.
            settingsManager.setPlayStoreEntryDate(Clock.now())
            settingsManager.setPlayStoreEntry(true)
            context.startActivity(intent)
        }
    }

    private fun dismissView() {
        this.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down))
        AnimationUtils2.hide(this)
    }

    private val settingsManager: AppPreferences
        get() {
            // The preferences are resolved again through the application component on each access
            // rather than cached in a field.
            val app = context.applicationContext as MainApplication
            return app.component.appSession
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Caps the width at MAX_WIDTH and measures the content again at that width.
        if (measuredWidth > MAX_WIDTH) {
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(MAX_WIDTH, View.MeasureSpec.EXACTLY), heightMeasureSpec)
        }
    }
}
