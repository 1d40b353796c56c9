/*
 * Turns the broadcast call-control actions into CobrowseActionListener callbacks; only the
 * end-call action carries a value, the "dialog.id" extra.
 */
package sdk.cobrowse

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class CobrowseActionReceiver(private val onCobrowseActionListener: CobrowseActionListener) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent, or an action not listed here, is ignored without a callback.
        when (intent?.action) {
            "action.flip_camera" -> onCobrowseActionListener.onFlipCamera()
            "action.mute_mic" -> onCobrowseActionListener.onMuteMic()
            "action.mute_video" -> onCobrowseActionListener.onMuteVideo()
            "action.end_call" -> {
                val dialogId = intent.getStringExtra("dialog.id")
                onCobrowseActionListener.onEndCall(dialogId)
            }
        }
    }
}
