package app.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

/**
 * A null launcher launches nothing and throws nothing.
 */
internal fun launchWithDefaults(launcher: ActivityResultLauncher<PickVisualMediaRequest>?) {
    launcher?.launch(
        PickVisualMediaRequest.Builder()
            .setMediaType(e.b_2.c_2.a)
            .build()
    )
}
