/*
 * Builds one log line naming the host app's id, package and version, and the device's Android
 * release, API level, maker and model.
 */
package diagnostics

import android.content.Context
import android.os.Build

/** Describes the environment the SDK runs in, for the log. */
object AppConfig {
    @JvmStatic
    fun describe(context: Context, title: String, appId: String?): String {
        // A failed package lookup yields version=null instead of an exception.
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        return "$title: app=$appId package=${context.packageName} version=$version " +
            "android=${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) device=${Build.MANUFACTURER} ${Build.MODEL}"
    }
}
