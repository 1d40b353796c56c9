/*
 * Launches the system photo picker limited to images, and does nothing when the launcher is null.
 */
package app.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal fun launchWithDefaults(launcher: ActivityResultLauncher<PickVisualMediaRequest>?) {
    launcher?.launch(
        PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
            .build()
    )
}
