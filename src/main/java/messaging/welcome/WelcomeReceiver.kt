/*
 * Forwards in-package welcome-message broadcasts to a WelcomeListener. The companion creates
 * receivers, registers them with a filter for a given brandId, and sends broadcasts. A receiver
 * only hears a brand's response action if it was registered with that same brandId.
 */
package messaging.welcome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * broadcast receiver to listen for welcome messages actions
 */
internal class WelcomeReceiver private constructor (private val listener: WelcomeListener): BroadcastReceiver()  {


    companion object Broadcaster {

        /**
         * One filter matches the brand's response action and the shared changed action, so a
         * single receiver hears both.
         */
        private fun createFilter(brandId: String): IntentFilter = IntentFilter(
            "welcome.message.response${brandId}"
        ).apply {
            addAction("action.welcome.message.changed")
        }

        /**
         * Creates a new receiver
         */
        @JvmStatic
        fun createReceiver(listener: WelcomeListener): BroadcastReceiver {
            return WelcomeReceiver(listener)
        }

        /**
         * Registers the receiver with the given context
         */
        @JvmStatic
        fun BroadcastReceiver.registerReceiver(context: Context, brandId: String) {
            // From Android 13 (API 33), registration takes an export flag; RECEIVER_NOT_EXPORTED
            // keeps other apps from sending to it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, createFilter(brandId), Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(this, createFilter(brandId))
            }
        }

        /**
         * Notifies an action was called
         */
        fun Context.sendAction(action: String, value: String? = null) {
            // setPackage limits delivery to receivers inside this app's package.
            val intent = Intent(action)
                .setPackage(packageName)
            value?.let {  intent.putExtra("value", it) }
            sendBroadcast(intent)
        }
    }



    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action is ignored; only the action string reaches the listener, not the
        // "value" extra.
        intent?.action?.let {
            listener.onAction(it)
        }

    }
}
