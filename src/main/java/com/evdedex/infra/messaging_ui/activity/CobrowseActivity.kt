/*
 * Hosts a co-browse screen for one dialog in a fragment, and moves it into picture-in-picture
 * (PiP) instead of closing when the user leaves, presses back or taps up. The launch intent
 * carries a url, dialog id, brand id and video flag. onCreate and onNewIntent copy the dialog id
 * and video flag into fields that buildPipParams reads, while openCobrowseFragment marks the brand
 * active in CobrowseTracker and onDestroy clears it. A receiver registered in onCreate finishes
 * the task on the close-silently action and is unregistered in onDestroy. PiP needs API 26 and a
 * known dialog id; without them, back and up fall through to normal finishing.
 */
package com.evdedex.infra.messaging_ui.activity

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Rational
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.messaging.ui.AccessibilityStringResources
import app.messaging.ui.LayoutIds
import app.messaging.ui.LpIds
import app.upload.CobrowseTracker
import com.evdedex.infra.messaging_ui.fragment.CobrowseFragment
import config.Config
import messaging.ServiceHolder
import sdk.cobrowse.addActions

class CobrowseActivity : AppCompatActivity() {

    companion object {

        /**
         * Extension on the calling Activity, so launchers write the same extra keys that onCreate,
         * onNewIntent, openCobrowseFragment and onDestroy read back.
         */
        @JvmStatic
        fun Activity.createIntent(url: String, dialogId: String, brandId: String, isVideoCall: Boolean): Intent {
            return Intent(this, CobrowseActivity::class.java)
                .putExtra("cobrowse.url", url)
                .putExtra("cobrowse.dialog_id", dialogId)
                .putExtra("cobrowse.brand_id", brandId)
                .putExtra("cobrowse.is_video", isVideoCall)
        }
    }

    private var dialogId: String? = null
    private var isVideoCall: Boolean = false
    private var closeReceiver: BroadcastReceiver? = null

    /**
     * Overrides the platform value with a fixed count of four.
     */
    override fun getMaxNumPictureInPictureActions(): Int {
        return 4
    }

    /**
     * True only when the API level is at least 26 and the system accepted the PiP request. Callers
     * treat false as the cue for their normal back or up handling. Entering always starts with the
     * mic flag set to enabled.
     */
    private fun enterPipMode(): Boolean =
        Build.VERSION.SDK_INT >= 26 && tryEnterPip(micEnabled = true)

    /**
     * Does nothing below API 26 or outside PiP mode. The return inside runCatching leaves the
     * whole method when dialogId is still null, and any exception from setPictureInPictureParams
     * is swallowed.
     */
    internal fun updatePipParams(micEnabled: Boolean) {
        if (Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode) {
            runCatching {
                val dialog = dialogId ?: return
                setPictureInPictureParams(buildPipParams(dialog, micEnabled))
            }
        }
    }

    /**
     * Without a dialog id no actions can be bound, so PiP is not requested and false is returned.
     */
    private fun tryEnterPip(micEnabled: Boolean): Boolean {
        val dialog = dialogId ?: return false
        return enterPictureInPictureMode(buildPipParams(dialog, micEnabled))
    }

    /**
     * The 150/100 ratio is 1.5, a landscape 3:2 window. Seamless resize is set only on API 31 and
     * above, where the builder offers it. The inverse of micEnabled goes to addActions along with
     * the dialog id and video flag.
     */
    private fun buildPipParams(dialogId: String, micEnabled: Boolean): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setSeamlessResizeEnabled(true)
        }
        return builder
            .setAspectRatio(Rational(150, 100))
            .addActions(this, dialogId, isVideoCall, !micEnabled)
            .build()
    }

    /**
     * Same step the close receiver and onStop take: the activity ends and its task is removed from
     * recents.
     */
    fun finishSilently() {
        finishAndRemoveTask()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.lpmessaging_ui_activity_cobrowse)

        val toolbar: Toolbar = findViewById(LpIds.toolbar)
        super.setSupportActionBar(toolbar)

        val ab = super.getSupportActionBar()
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)

            // Falls back to the AppCompat default up description when Config yields null or an
            // empty string.
            val upIconContentDescription = Config.getString(AccessibilityStringResources.lp_accessibility_back_button)
            toolbar.setNavigationContentDescription(if (TextUtils.isEmpty(upIconContentDescription)) resources.getString(androidx.appcompat.R.string.abc_action_bar_up_description) else upIconContentDescription)
        }

        title = getString(AccessibilityStringResources.lp_title_cobrowse)

        // Only on a fresh start. After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            openCobrowseFragment(intent)
            handleBrandIntent(intent)
        }

        // Read outside the fresh-start guard so the dialog and the video flag survive recreation.
        dialogId = intent.getStringExtra("cobrowse.dialog_id")
        isVideoCall = intent.getBooleanExtra("cobrowse.is_video", false)
        // The receiver is created and registered once per instance. If registration throws, the
        // field is reset to null, so onDestroy has nothing to unregister.
        if (closeReceiver == null) {
            closeReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    finishAndRemoveTask()
                }
            }
            try {
                val filter = IntentFilter("action.close_silently")
                if (Build.VERSION.SDK_INT >= 26) {
                    // API 26 and above use the overload that takes a flags argument.
                    registerReceiver(closeReceiver, filter, 4)
                } else {
                    registerReceiver(closeReceiver, filter)
                }
            } catch (e: Throwable) {
                closeReceiver = null
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val dialogId = intent?.getStringExtra("cobrowse.dialog_id")
        // A null intent, a missing dialog id or the dialog already shown is ignored, so
        // relaunching the current dialog keeps the existing fragment. setIntent makes the new
        // intent the one onDestroy later reads the brand from.
        if (intent != null && dialogId != null && dialogId != this.dialogId) {
            setIntent(intent)
            this.dialogId = dialogId
            isVideoCall = intent.getBooleanExtra("cobrowse.is_video", false)
            openCobrowseFragment(intent)
        }
    }

    /**
     * Leaving the app, for example with home, tries PiP; the result is ignored.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterPipMode()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // Up tries PiP first. Only if that is refused does the activity finish and pass the item
        // on.
        return if (itemId == android.R.id.home)
            if (enterPipMode()) true
            else {
                finish()
                super.onOptionsItemSelected(item)
            }
        else super.onOptionsItemSelected(item)
    }

    private fun setActionBarShown(shown: Boolean) {
        if (shown) {
            super.getSupportActionBar()?.show()
        } else {
            super.getSupportActionBar()?.hide()
        }
    }

    /**
     * The toolbar is hidden while in PiP and shown again when back to full screen.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        setActionBarShown(shown = !isInPictureInPictureMode)
    }

    /**
     * Back enters PiP when possible; only a refused request falls through to default back
     * handling.
     */
    override fun onBackPressed() {
        val inPipMode = enterPipMode()
        if (!inPipMode) {
            super.onBackPressed()
        }
    }

    override fun onStop() {
        super.onStop()
        // Stopping while in PiP ends the task instead of leaving a stopped PiP window behind. The
        // check uses 24 because isInPictureInPictureMode exists from that level.
        if (Build.VERSION.SDK_INT >= 24 && isInPictureInPictureMode) {
            finishAndRemoveTask()
        }
    }

    /**
     * Any missing extra makes this do nothing: no fragment is added and no active flag is set.
     * replace swaps out a fragment from an earlier dialog in the same container.
     */
    private fun openCobrowseFragment(intent: Intent) {
        val url = intent.getStringExtra("cobrowse.url") ?: return
        val dialogId = intent.getStringExtra("cobrowse.dialog_id") ?: return
        val brandId = intent.getStringExtra("cobrowse.brand_id") ?: return
        CobrowseTracker.instance.setCobrowseActive(brandId, true)
        val fragment = CobrowseFragment.newInstance(url, dialogId, brandId)
        supportFragmentManager.beginTransaction()
            .replace(LpIds.lpmessaging_ui_cobrowse_fragment_container, fragment, "CobrowseFragment")
            .commit()
    }

    /**
     * A service that is not running, a missing brand id, no auth params for the brand or no
     * conversation view each end the method silently. Only when all are present is the service
     * told the brand moved to the foreground.
     */
    private fun handleBrandIntent(intent: Intent) {
        val service = ServiceHolder.getInstance().service
        if (!service.isServiceRunning()) return
        val brandId = intent.getStringExtra("cobrowse.brand_id") ?: return
        val authParams = service.accountResolver.getAuthParams(brandId) ?: return
        val conversationViewParams = service.getConversationView() ?: return
        service.onMoveToForeground(brandId, authParams, conversationViewParams)
    }

    override fun onDestroy() {
        // isSuccess is also true when no receiver exists, since let then yields null without
        // throwing. A failed unregister leaves the field set.
        val closeReceiverUnregistered = runCatching {
            closeReceiver?.let { unregisterReceiver(it) }
        }.isSuccess

        if (closeReceiverUnregistered) {
            closeReceiver = null
        }

        // Clears the active flag set in openCobrowseFragment for the brand in the activity's
        // intent, unless the activity is only being recreated.
        val brandId = intent
            ?.getStringExtra("cobrowse.brand_id")

        if (brandId != null && !isChangingConfigurations) {
            CobrowseTracker.instance.setCobrowseActive(
                brandId, false
            )
        }

        super.onDestroy()
    }
}
