package util

import android.content.Context
import android.net.Uri

/** What the WebView's page requests tell the site about the app: its platform and version. */
object WebViewHeaders {
    private fun versionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    @JvmStatic
    fun getHeaders(context: Context): MutableMap<String, String> =
        mutableMapOf("X-App-Platform" to "android", "X-App-Version" to versionName(context))

    @JvmStatic
    fun buildHeaders(context: Context): Map<String, String> = getHeaders(context)

    @JvmStatic
    fun buildQuerySuffix(context: Context): String =
        "?platform=android&appVersion=" + Uri.encode(versionName(context))
}
