package util

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Build

/** Whether the device can log in with a fingerprint now (hardware present and enrolled). */
object BiometricUtils {
    @JvmStatic
    fun isAvailable(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            context.getSystemService(BiometricManager::class.java)?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
}
