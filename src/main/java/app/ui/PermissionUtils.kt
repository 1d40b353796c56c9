/*
 * Handles a denied runtime permission for a brand by recording in the messaging permission state
 * whether the user chose not to be asked again. It then either stores a per-brand flag in
 * PreferenceStore or offers a dialog leading to the app's system settings page.
 * handleNotGrantedPermission picks the case from the rationale check and calls
 * setPermissionDialogDisplayStatus or showGoToSettingsDialog; the dialog's positive button calls
 * openAppSettings. The helpers act only on request codes 2 and 3.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.consumer.PreferenceStore
import app.messaging.ui.AccessibilityStringResources
import app.messaging.ui.ColorRes
import app.messaging.ui.DrawableRes
import app.messaging.ui.StyleRes
import logging.Logger
import messaging.ServiceHolder
import permissions.PermissionType

private const val LOG_TAG = "PermissionUtils"

private const val CAMERA_PERMISSION_REQUEST_CODE = 2
private const val RECORD_PERMISSION_REQUEST_CODE = 3

/**
 * Values under these keys are stored per brandId; false is written after a plain denial and true
 * after a denial when no dialog was wanted.
 */
private const val KEY_PREF_CAMERA_PERMISSION_DIALOG_STATUS = "pref_camera_permission_dialog_status"
private const val KEY_PREF_RECORD_PERMISSION_DIALOG_STATUS = "pref_record_permission_dialog_status"

internal fun handleNotGrantedPermission(brandId: String, requestCode: Int, permission: String, permissionType: PermissionType?, shouldDisplayPermissionDialog: Boolean, activity: Activity) {
    Logger.debug(
        LOG_TAG,
        "handleNotGrantedPermission= $brandId requestCode= $requestCode permission =$permission permissionType= $permissionType shouldDisplayPermissionDialog= $shouldDisplayPermissionDialog"
    )
    // Without a type there is nothing to record in the permission state, so no flag or dialog is
    // touched.
    if(permissionType == null) {
        Logger.warn(LOG_TAG, "handleNotGrantedPermission: permissionType was not set")
        return
    }
    try {
        // A true answer means the permission was denied but may still be requested, so
        // doNotAskAgain is cleared; the dialog status is reset to false only when the caller wants
        // the dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Logger.debug(LOG_TAG, "User pressed deny button without checking 'Don't ask again' box")
            ServiceHolder.getInstance().getMessaging().permissionState.setDoNotAskAgain(permissionType, false)
            if (shouldDisplayPermissionDialog) {
                setPermissionDialogDisplayStatus(requestCode = requestCode, value = false, brandId = brandId)
            }
        } else {
            Logger.debug(LOG_TAG, "User pressed 'deny' with flag 'do not show this again' or just pressed to access the gallery anytime afterwards")
            ServiceHolder.getInstance().getMessaging().permissionState.setDoNotAskAgain(permissionType, true)

            // Below API M this is false; on M and above it repeats the question the branch
            // condition just answered with false, so the choice below rests on
            // shouldDisplayPermissionDialog.
            val showRationale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.shouldShowRequestPermissionRationale(permission)
            } else {
                false
            }

            Logger.debug(LOG_TAG, " showRationale= $showRationale shouldDisplayPermissionDialog= $shouldDisplayPermissionDialog")
            // Example: shouldDisplayPermissionDialog true shows the settings dialog and writes no
            // preference; false writes true under the key for this request code and shows nothing.
            if (!showRationale && shouldDisplayPermissionDialog) {
                Logger.debug(LOG_TAG, "Propose user to go to settings and allow permission if user denied it twice or CHECKED don't ask again. Not really best practice.")
                showGoToSettingsDialog(requestCode, activity)
            } else if (!shouldDisplayPermissionDialog) {
                setPermissionDialogDisplayStatus(requestCode = requestCode, value = true, brandId = brandId)
            }
        }
    } catch (e: Exception) {
        // Failures from ServiceHolder or PreferenceStore are logged here and not rethrown, so the
        // caller goes on as if handling had finished.
        Logger.error(
            LOG_TAG,
            errors.codes.ErrorCode.ERR_000000E9,
            "onRequestPermissionsResult: Failed to validate permission states ",
            e
        )
    }
}

private fun setPermissionDialogDisplayStatus(requestCode: Int, value: Boolean, brandId: String) {
    Logger.debug(LOG_TAG, "setPermissionDialogDisplayStatus() requestCode $requestCode value= $value brandId= $brandId")
    // A request code other than the camera or record one writes nothing.
    when (requestCode) {
        CAMERA_PERMISSION_REQUEST_CODE -> PreferenceStore.getInstance().putBoolean(
            KEY_PREF_CAMERA_PERMISSION_DIALOG_STATUS, brandId, value)
        RECORD_PERMISSION_REQUEST_CODE -> PreferenceStore.getInstance().putBoolean(
            KEY_PREF_RECORD_PERMISSION_DIALOG_STATUS, brandId, value)
    }
}

private fun showGoToSettingsDialog(requestCode: Int, activity: Activity) {
    val title: String
    var enableDialogMessage: String
    val iconDrawable: Int

    val enableDialogTitle = activity.getString(AccessibilityStringResources.lp_enable_permission_dialog_title)
    val goToSettingsMessage = activity.getString(AccessibilityStringResources.lp_permission_dialog_go_to_settings_message)

    // The title and message insert the permission name into shared format strings; the message is
    // the permission-specific text, a space, then the go-to-settings text. An unknown code returns
    // before any view is created.
    when (requestCode) {
        CAMERA_PERMISSION_REQUEST_CODE -> {
            val cameraPermissionTitle = activity.getString(AccessibilityStringResources.lp_camera_permission_dialog_title)
            title = String.format(enableDialogTitle, cameraPermissionTitle)
            enableDialogMessage = activity.getString(AccessibilityStringResources.lp_enable_camera_permission_dialog_message)
            iconDrawable = DrawableRes.lpmessaging_ui_ic_camera
            val formatedMessage = String.format(goToSettingsMessage, cameraPermissionTitle)
            enableDialogMessage = enableDialogMessage.plus(" ").plus(formatedMessage)
        }
        RECORD_PERMISSION_REQUEST_CODE -> {
            val micPermissionTitle = activity.getString(AccessibilityStringResources.lp_microphone_permission_dialog_title)
            title = String.format(enableDialogTitle, micPermissionTitle)
            enableDialogMessage = activity.getString(AccessibilityStringResources.lp_enable_microphone_permission_dialog_message)
            iconDrawable = DrawableRes.lpinfra_ui_ic_mic
            val formatedMessage = String.format(goToSettingsMessage, micPermissionTitle)
            enableDialogMessage = enableDialogMessage.plus(" ").plus(formatedMessage)
        }
        else -> return
    }

    try {
        // The ImageView loads and color-filters the icon, but only its drawable is passed to the
        // builder.
        val imageView = ImageView(activity)
        imageView.setImageResource(iconDrawable)
        imageView.setColorFilter(ContextCompat.getColor( activity, ColorRes.lp_blue), PorterDuff.Mode.SRC_IN)
        val textDesc = TextView(activity)
        textDesc.text = enableDialogMessage
        textDesc.setTextColor(ContextCompat.getColor(activity, ColorRes.lp_alert_dialog_title_description_color))
        textDesc.setPadding(50, 50, 50, 0)
        textDesc.gravity = Gravity.CENTER
        val builder = AlertDialog.Builder(activity, StyleRes.LpAlertDialogCustom)
        builder.setIcon(imageView.drawable)
        builder.setTitle(title)
        builder.setView(textDesc)
        // Because the dialog is not cancelable, it closes only through the settings or cancel
        // button; the cancel button has no listener and just dismisses it.
        builder.setCancelable(false)
        builder.setPositiveButton(activity.getString(AccessibilityStringResources.lp_permission_dialog_settings_button)
        ) { dialogInterface, which -> openAppSettings(activity, dialogInterface, which) }
        builder.setNegativeButton(activity.getString(AccessibilityStringResources.lp_permission_dialog_cancel_button), null)
        builder.show()
    } catch (e: java.lang.Exception) {
        // Building or showing the dialog can fail, for example when the activity can no longer
        // host a window; the error is logged and no dialog appears.
        Logger.error(
            LOG_TAG,
            errors.codes.ErrorCode.ERR_000000F0,
            "Failed to display permission dialog.",
            e
        )
    }
}

private fun openAppSettings(activity: Activity, dialogInterface: DialogInterface, i: Int) {
    // Opens the system details screen for this app, identified by a package Uri built from the
    // activity's package name, and FLAG_ACTIVITY_NEW_TASK starts it as its own task.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    val uri = Uri.fromParts("package", activity.packageName, null)
    intent.data = uri

    activity.startActivity(intent)
}
