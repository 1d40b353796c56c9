/*
 * Reports whether the device declares fingerprint hardware among its system features.
 */
package util

import android.content.Context
import android.content.pm.PackageManager

object AppContext {
    @JvmStatic
    fun hasFingerprintHardware(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
}
