/*
 * Shows a call page in a WebView and relays the picture-in-picture controls to it. newInstance
 * stores the url, dialog id and brand id in the arguments, and onCreateView loads that url.
 * Between onStart and onStop, a receiver from createReceiver delivers control actions to this
 * listener, and each action runs a WebView extension that presses the page's button. onEndCall
 * closes the call screen and then asks the service for account info using the stored brand, dialog
 * and conversation.
 */
package com.evdedex.infra.messaging_ui.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.evdedex.infra.messaging_ui.activity.CobrowseActivity
import messaging.ServiceHolder
import sdk.cobrowse.CobrowseActionListener
import sdk.cobrowse.clickFlipCamera
import sdk.cobrowse.clickMuteButton
import sdk.cobrowse.clickVideoButton
import sdk.cobrowse.createReceiver
import sdk.cobrowse.readMuteState
import sdk.cobrowse.sendCloseSilently
import sdk.cobrowse.setButtonsOpacity

/**
 * The call page in a WebView. The picture-in-picture buttons reach it through the cobrowse
 * receiver and press the page's own buttons; ending the call closes the call screen and ends it with the service.
 */
class CobrowseFragment : Fragment(), CobrowseActionListener {
    /**
     * Set only between onCreateView and onDestroyView, so every action checks it for null.
     */
    private var webView: WebView? = null
    /**
     * Kept so that onStop can unregister it; null outside onStart to onStop.
     */
    private var actionReceiver: BroadcastReceiver? = null

    companion object {
        @JvmStatic
        fun newInstance(url: String, dialogId: String, brandId: String) = CobrowseFragment().apply {
            arguments = Bundle().apply {
                putString("cobrowse.url", url)
                putString("cobrowse.dialog_id", dialogId)
                putString("cobrowse.brand_id", brandId)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(inflater.context).also { view ->
            view.settings.javaScriptEnabled = true
            // Lets the page start media without a tap, so the call's audio and video play as soon
            // as the page loads.
            view.settings.mediaPlaybackRequiresUserGesture = false
            // With a WebViewClient set, links load inside this view instead of an outside browser.
            view.webViewClient = WebViewClient()
            view.webChromeClient = WebChromeClient()
            // Without a url the view stays blank.
            requireArguments().getString("cobrowse.url")?.let { view.loadUrl(it) }
            webView = view
        }

    override fun onStart() {
        super.onStart()
        // A new receiver is made on every start; onStop undoes this.
        actionReceiver = requireContext().createReceiver(this)
    }

    override fun onStop() {
        // runCatching ignores a failure to unregister, so onStop still finishes.
        actionReceiver?.let { runCatching { requireContext().unregisterReceiver(it) } }
        actionReceiver = null
        super.onStop()
    }

    /** The page's buttons are hidden inside the small picture-in-picture window. */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // True shows the buttons, so they are visible outside picture-in-picture and hidden inside
        // it.
        webView?.setButtonsOpacity(!isInPictureInPictureMode)
    }

    override fun onFlipCamera() {
        webView?.clickFlipCamera()
    }

    override fun onMuteVideo() {
        webView?.clickVideoButton()
    }

    /** After the page toggles the mic, the picture-in-picture button shows the new state. */
    override fun onMuteMic() {
        val view = webView ?: return
        view.clickMuteButton()
        // The state is read after the click; the activity is updated only when it is a
        // CobrowseActivity.
        view.readMuteState { micEnabled -> (activity as? CobrowseActivity)?.updatePipParams(micEnabled) }
    }

    override fun onEndCall(dialogId: String?) {
        // Sent first, before any early return, so the call screen closes even when arguments or
        // config are missing.
        requireContext().sendCloseSilently()
        val args = requireArguments()
        val call = args.getString("cobrowse.dialog_id") ?: return
        val controller = ServiceHolder.getInstance().service
        // A missing brand id or conversation id ends here without a request. The video flag comes
        // from the activity's intent and defaults to false.
        controller.requestAccountInfo(args.getString("cobrowse.brand_id") ?: return, controller.dialogManager.loadConfig(call)?.conversationId ?: return,
            call, requireActivity().intent.getBooleanExtra("cobrowse.is_video", false), null)
    }

    override fun onDestroyView() {
        // The WebView is destroyed with the fragment's view, which stops its page.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }
}
