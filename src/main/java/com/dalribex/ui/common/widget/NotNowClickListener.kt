/*
 * Handles a tap on the rate prompt's decline button: it logs the click through the owning
 * RateMyApp's analyticsManager, then dismisses that view.
 */
package com.dalribex.ui.common.widget

import android.view.View
import com.dalribex.R

internal class NotNowClickListener internal constructor(private val rateMyApp: RateMyApp) : (View) -> Unit {

    override fun invoke(view: View) {
        onNotNowClicked(view)
    }

    private fun onNotNowClicked(view: View) {
        rateMyApp.analyticsManager.logChatMessage("clicked", rateMyApp.context.getString(R.string.ga_rate_my_app_not_now), rateMyApp.context.getString(R.string.ga_rate_my_app_label))
        // The click is logged before dismissal, so the event is recorded even though the view is
        // being hidden.
        rateMyApp.dismissFromListener()
    }
}
