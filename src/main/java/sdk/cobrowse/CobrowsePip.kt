/*
 * Builds the picture-in-picture call controls and routes their taps back into the app. addActions
 * turns each control into a RemoteAction whose PendingIntent broadcasts an action string to this
 * package, with the dialog id as an extra. createReceiver registers a CobrowseActionReceiver for
 * the same action strings through ACTION_FILTER, so a tap ends in a CobrowseActionListener
 * callback. Taps reach the listener only while that receiver is registered, and the caller keeps
 * the returned receiver in order to unregister it.
 */
package sdk.cobrowse

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import kotlin.math.abs
import app.messaging.ui.AccessibilityStringResources
import app.messaging.ui.DrawableRes

private fun buildAction(
    context: Context,
    icon: Int,
    title: Int,
    contentDescription: Int,
    action: String,
    dialogId: String
): RemoteAction {
    // Request code derived from dialog and action so each action gets its own PendingIntent
    val id = dialogId.hashCode().toLong() + action.hashCode()
    // setPackage keeps the broadcast inside this app; with hypothetical hash codes 10 and 3, id is
    // 13 and the request code passed below is 13.
    val intent = Intent(action)
        .setPackage(context.packageName)
        .putExtra("dialog.id", dialogId)
    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so it carries
    // the current dialog id, and FLAG_IMMUTABLE stops the sender from filling in the intent.
    val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val pendingIntent = PendingIntent.getBroadcast(context, abs(id.toInt()), intent, pendingFlags)
    val iconCompat = Icon.createWithResource(context, icon)
    return RemoteAction(
        iconCompat,
        context.getString(title),
        context.getString(contentDescription),
        pendingIntent
    )
}

private fun micAction(context: Context, dialogId: String, muted: Boolean): RemoteAction {
    // When muted, the action shows the mic_on title and icon, otherwise mic_off; the Triple's
    // order is title, content description, icon.
    val (title, contentDescription, icon) = if (muted) {
        Triple(
            AccessibilityStringResources.lp_cobrowse_mic_on,
            AccessibilityStringResources.lp_cobrowse_mic_on,
            DrawableRes.lp_cobrowse_mic_on_icon
        )
    } else {
        Triple(
            AccessibilityStringResources.lp_cobrowse_mic_off,
            AccessibilityStringResources.lp_cobrowse_mic_off,
            DrawableRes.lp_cobrowse_mic_off_icon
        )
    }
    return buildAction(
        context,
        icon,
        title,
        contentDescription,
        "action.mute_mic",
        dialogId
    )
}

fun PictureInPictureParams.Builder.addActions(
    context: Context, dialogID: String, videoSupported: Boolean,
    micMuted: Boolean
): PictureInPictureParams.Builder {
    // Actions are added in the order end call, mic, camera flip and camera off, and the last two
    // only when video is supported, so the list holds two or four actions.
    val actions = mutableListOf<RemoteAction>()
    actions += buildAction(
        context,
        DrawableRes.lp_cobrowse_end_call,
        AccessibilityStringResources.lp_cobrowse_end_call,
        AccessibilityStringResources.lp_cobrowse_end_call,
        "action.end_call",
        dialogID
    )
    actions += micAction(context, dialogID, micMuted)
    if (videoSupported) {
        actions += buildAction(
            context,
            DrawableRes.lp_cobrowse_camera_switch_icon,
            AccessibilityStringResources.lp_cobrowse_change_camera,
            AccessibilityStringResources.lp_cobrowse_change_camera,
            "action.flip_camera",
            dialogID
        )
        actions += buildAction(
            context,
            DrawableRes.lp_cobrowse_camera_off_icon,
            AccessibilityStringResources.lp_cobrowse_camera_off,
            AccessibilityStringResources.lp_cobrowse_camera_off,
            "action.mute_video",
            dialogID
        )
    }
    return setActions(actions)
}

private fun Context.registerActionReceiver(receiver: BroadcastReceiver) {
    // From API 33 the receiver is registered as not exported, so other apps can't deliver these
    // actions to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, ACTION_FILTER, Context.RECEIVER_NOT_EXPORTED)
    } else {
        registerReceiver(receiver, ACTION_FILTER)
    }
}

// Returns null when the receiver could not be registered
fun Context.createReceiver(onCobrowseActionListener: CobrowseActionListener) : BroadcastReceiver? {
    val actionReceiver = CobrowseActionReceiver(onCobrowseActionListener)
    return kotlin.runCatching {
        registerActionReceiver(actionReceiver)
        actionReceiver
    }.getOrNull()
}

fun Context.sendCloseSilently() {
    // This action is not in ACTION_FILTER, so the receiver registered above does not get it.
    val intent = Intent("action.close_silently").setPackage(packageName)
    sendBroadcast(intent)
}

private val ACTION_FILTER = IntentFilter("action.flip_camera").apply {
    addAction("action.end_call")
    addAction("action.mute_mic")
    addAction("action.mute_video")
}

/**
 * Requires API 24 or later and the device's picture-in-picture feature.
 */
fun Context.supportsPip() : Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
