package util

import android.content.Context
import android.content.Intent
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri

/** Checks whether an intent has a component on this device to go to. */
object DeepLinkUtils {
    /** True when a service answers the intent. */
    @JvmStatic
    fun resolves(intent: Intent, pm: PackageManager): Boolean = pm.resolveService(intent, 0) != null

    /** True when an activity answers the intent. */
    @JvmStatic
    fun canHandle(context: Context, intent: Intent): Boolean = intent.resolveActivity(context.packageManager) != null

    /** True when the intent carries a link for the page. */
    @JvmStatic
    fun hasDeepLink(intent: Intent?): Boolean = intent?.data != null

    /** True when the intent opens a web address, which the WebView loads instead of its start page. */
    @JvmStatic
    fun isPendingDeepLink(intent: Intent?): Boolean =
        intent?.action == Intent.ACTION_VIEW && intent.data?.scheme.let { it == "http" || it == "https" }

    /** Opens this app's page in the app store. */
    @JvmStatic
    fun storeIntent(): Intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalribex"))

    @JvmStatic
    fun getAppStoreIntent(activity: Activity): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
}
