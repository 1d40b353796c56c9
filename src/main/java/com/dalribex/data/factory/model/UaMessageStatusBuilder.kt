/*
 * Builds the auto cash-out notification text from a push payload. StatusBuilder takes a Context,
 * then a PushMessage. When it receives the message, it formats a string resource with the market
 * name, currency and amount from the bundle. build wraps the result in an immutable
 * UaMessageStatusBuilder. The text stays null when any of the three keys is missing or when no
 * context was set before withPushMessage.
 */
package com.dalribex.data.factory.model

import android.content.Context
import androidx.annotation.Keep
import com.dalribex.R
import com.urbanairship.push.PushMessage

@Keep
class UaMessageStatusBuilder private constructor(
        val notificationMessageSaco: String?) {
    data class StatusBuilder(var context: Context? = null, var pushMessage: PushMessage? = null,
                             var autoCashOutMessage: String? = null) {
        fun build(): UaMessageStatusBuilder {
            return UaMessageStatusBuilder(autoCashOutMessage)
        }

        fun withContext(context: Context): StatusBuilder {
            this.context = context
            return this
        }

        fun withPushMessage(pushMessage: PushMessage): StatusBuilder {
            this.pushMessage = pushMessage
            autoCashOutMessage = buildAutoCashOutMessage()
            return this
        }

        private fun buildAutoCashOutMessage(): String? {
            val statusMarketName = pushMessage?.pushBundle?.get(TAG_STATUS_MARKET_NAME)
            val statusCurrency = pushMessage?.pushBundle?.get(TAG_STATUS_CURRENCY)
            val statusAmountOfMoney = pushMessage?.pushBundle?.get(TAG_STATUS_AMOUNT_OF_MONEY)
            // All three values must be present, so a payload with MN and CCY but no AMT gives
            // null. The values go to the template in the order market name, currency, amount.
            return if (statusMarketName != null && statusCurrency != null && statusAmountOfMoney != null)
                context?.resources?.getString(R.string.ua_push_auto_cash_out)?.let {
                    String.format(it, statusMarketName, statusCurrency, statusAmountOfMoney)
                } else null
        }

        override fun toString(): String {
            return "Builder(context=$context, pushMessage=$pushMessage, notificationMessageSaco=$autoCashOutMessage)"
        }

    }

    companion object {
        private const val TAG_STATUS_MARKET_NAME = "MN"
        private const val TAG_STATUS_CURRENCY = "CCY"
        private const val TAG_STATUS_AMOUNT_OF_MONEY = "AMT"
    }

}
