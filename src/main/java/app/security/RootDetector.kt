/*
 * Judges whether the device looks rooted by OR-ing separate signals: fixed su and Superuser.apk
 * paths, test-keys build tags, two RootBeer checks, running which su, and installed packages named
 * with "Magisk". Every check runs before the results are combined, and each value is logged at
 * debug level.
 */
package app.security

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import com.scottyab.rootbeer.RootBeer

class RootDetector {

    companion object {

        @SuppressLint("QueryPermissionsNeeded")
        @JvmStatic
        fun isDeviceRooted(context: Context, rootBeer: RootBeer): Boolean {
            val isSuperUserInstalled = File("/system/app/Superuser.apk").exists()
            val isSuExist = File("/system/xbin/su").exists() || File("/system/bin/su").exists()
            // Build.TAGS can be null, which counts as having no test keys.
            val hastTestTags = Build.TAGS?.contains("test-keys") ?: false
            val roostedFirebase = rootBeer.isRootedWithoutBusyBoxCheck()
            val isRootProcess = hasSuBinary()
            val isRootThirdParty = rootBeer.isRooted()

            // On Android 11 and later, the list holds only the packages that package visibility
            // rules let this app see.
            val applications = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            // Substring match on the package name, ignoring case.
            val hasBlacklistedApps = applications.any { it.packageName.contains("Magisk", true) }

            Log.d(RootDetector::class.java.simpleName, "isSuperUserInstalled: $isSuperUserInstalled " +
                    " isSuExist: $isSuExist " +
                    " hastTestTags: $hastTestTags " +
                    " firebaseRooted: $roostedFirebase " +
                    " isRootProcess: $isRootProcess " +
                    " isRootThirdParty: $isRootThirdParty " +
                    " hasBlacklistedApps $hasBlacklistedApps"
            )

            var isRooted = false
            // A single true signal is enough to report the device as rooted.
            if (isRootProcess || isRootThirdParty || isSuExist || roostedFirebase || hastTestTags || isSuperUserInstalled || hasBlacklistedApps) {
                isRooted = true
            }

            Log.d(RootDetector::class.java.simpleName, "Device is rooted : $isRooted")

            return isRooted
        }

        private fun hasSuBinary(): Boolean {
            // Any Throwable, such as an IOException when a which binary is missing, yields false;
            // if the first exec throws, the second path is never tried.
            return try {
                var suFound = false
                var process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
                val xbinReader = BufferedReader(InputStreamReader(process.inputStream))
                try {
                    // Any output line means which found su, and empty output leaves the flag
                    // unchanged.
                    if (xbinReader.readLine() != null) {
                        suFound = true
                    }
                } finally {
                    // The finally block closes the reader and destroys the process even when
                    // reading throws.
                    xbinReader.close()
                    process.destroy()
                }

                process = Runtime.getRuntime().exec(arrayOf("/system/bin/which", "su"))
                val binReader = BufferedReader(InputStreamReader(process.inputStream))
                try {
                    if (binReader.readLine() != null) {
                        suFound = true
                    }
                } finally {
                    binReader.close()
                    process.destroy()
                }

                return suFound
            } catch (e: Throwable) {
                false
            }
        }
    }
}
