/*
 * Handles a tap on the prompt's rate button: it logs the click, tries to open the store rating
 * page, then dismisses the prompt whether or not the store could be opened.
 */
package com.dalribex.ui.common.widget

import android.view.View
import com.dalribex.R

internal class RateUsClickListener internal constructor(private val rateMyApp: RateMyApp) : (View) -> Unit {

    override fun invoke(view: View) {
        onRateUsClicked(view)
    }

    private fun onRateUsClicked(view: View) {
        rateMyApp.analyticsManager.logChatMessage("clicked", rateMyApp.context.getString(R.string.ga_rate_my_app_rate_us_label), rateMyApp.context.getString(R.string.ga_rate_my_app_label))
        rateMyApp.rateFromListener()
        rateMyApp.dismissFromListener()
    }

}
