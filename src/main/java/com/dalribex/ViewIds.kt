package com.dalribex

/** The ids the connection banner and the rating card look their views up by. */
object ViewIds {
    @JvmField val snackbarContainer = R.id.snackbar_container
    @JvmField val textInternetConnection = R.id.text_internet_connection
    @JvmField val buttonRetryConnection = R.id.button_retry_connection
    @JvmField val notNowButton = R.id.rma_not_now_button
    @JvmField val rateUsButton = R.id.rma_rate_us_button
}
