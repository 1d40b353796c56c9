/*
 * Shows a banner reporting the loss and return of the network connection. show stores the
 * analytics facade, switches to the grey lost state with a retry button, slides the banner up and
 * logs a "saw" event. Tapping retry checks NetworkUtils: if connected, showEstablished turns the
 * banner green and hides it after 1000 ms if the connection still holds; if not, it logs the click
 * and spins the button. Every state change also reports through ConnectivityChangeCallback, which
 * must be set first.
 */
package com.dalribex.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.session.AuthFacade
import com.dalribex.R
import com.dalribex.ViewIds
import extensions.ViewUtils
import pinning.NetworkUtils

class CustomSnackbar : ConstraintLayout {
    /**
     * Set only by show; the retry click path reads it when offline, and reading a lateinit before
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var mAnalyticsMgr: AuthFacade
    /**
     * updateConnectionState calls this unconditionally, so setConnectivityChangeCallback must run
     * before show or showEstablished.
     */
    private lateinit var connectivityChangeCallback: ConnectivityChangeCallback

    // 10: connection lost, 20: connection established
    private fun updateConnectionState(state: Int) {
        // Any other value changes neither the views nor the callback.
        when (state) {
            10 -> {
                findViewById<ConstraintLayout>(ViewIds.snackbarContainer)
                    .setBackgroundColor(ContextCompat.getColor(context, R.color.dark_grey))
                connectivityChangeCallback.onConnectivityChanged(false)
                findViewById<TextView>(ViewIds.textInternetConnection)
                    .setText(R.string.internet_connection_lost_msg)
                // Retry is offered only while the connection is lost; the established state hides
                // it again.
                findViewById<ImageButton>(ViewIds.buttonRetryConnection)
                    .visibility = View.VISIBLE
            }
            20 -> {
                findViewById<ConstraintLayout>(ViewIds.snackbarContainer)
                    .setBackgroundColor(ContextCompat.getColor(context, R.color.green))
                connectivityChangeCallback.onConnectivityChanged(true)
                findViewById<TextView>(ViewIds.textInternetConnection)
                    .setText(R.string.internet_connection_established_msg)
                findViewById<ImageButton>(ViewIds.buttonRetryConnection)
                    .visibility = View.GONE
            }
        }
    }

    fun setConnectivityChangeCallback(connectivityChangeCallback: ConnectivityChangeCallback) {
        this.connectivityChangeCallback = connectivityChangeCallback
    }

    fun showEstablished() {
        updateConnectionState(20)
        // Leaves the established message up for 1000 ms, then slides the banner down and hides it,
        // unless the connection went again meanwhile (the lost state shows).
        postDelayed({
            if (!NetworkUtils.isConnected()) return@postDelayed
            startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.slide_down
                )
            )
            visibility = View.GONE
        }, 1000)
    }

    /**
     * Opens the banner in the lost state; the facade kept here is used later for the retry click
     * event.
     */
    fun show(mAnalyticsManager: AuthFacade) {
        this.mAnalyticsMgr = mAnalyticsManager
        updateConnectionState(10)
        visibility = View.VISIBLE
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_up))
        mAnalyticsMgr.logCustomEvent(
            "saw",
            null,
            context.getString(R.string.internet_connection_lost_msg),
            null,
            "NO_CONNECTIVITY_OPENED"
        )
    }

    companion object

    interface ConnectivityChangeCallback {
        fun onConnectivityChanged(isConnected: Boolean)
    }

    /**
     * Each constructor runs the init block after the superclass one, so the layout and click
     * listener exist however the view is created.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    init {
        // attachToRoot true puts the inflated children straight into this layout, which is why
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.snackbar_lost_connection, this, true)
        ViewUtils.setOnClickListener(findViewById<ImageButton>(ViewIds.buttonRetryConnection)) {
            // Re-checks the real connection instead of trusting the shown state, so a tap after
            // the network returns moves straight to the established banner.
            if (NetworkUtils.isConnected()) {
                showEstablished()
            } else {
                if (mAnalyticsMgr != null) {
                    mAnalyticsMgr.logCustomEvent(
                        "clicked", null, "Try again", null, "NO_CONNECTIVITY_CLICKED"
                    )
                }
                // The spin is the only feedback that the check ran and the device is still
                // offline.
                val retryButtonRotationAnimation = AnimationUtils.loadAnimation(
                    context, R.anim.clockwise_rotation
                )
                findViewById<View>(ViewIds.buttonRetryConnection).startAnimation(
                    retryButtonRotationAnimation
                )
            }
        }
    }
}
