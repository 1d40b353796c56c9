@file:JvmName("CustomTabsLauncher")
package util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.core.content.ContextCompat
import browser.ExternalLinkOpener
import com.dalribex.R

/**
 * Caches the resolved package for later calls. A null result is not cached, so lookups repeat
 * until a package is found.
 */
private var packageNameToUse: String? = null

private fun findCustomTabsPackage( activity: Activity): String? {
    if (packageNameToUse != null) return packageNameToUse

    val pm = activity.packageManager
    // Any http URL works here. It only asks which apps handle a generic web VIEW intent.
    val activityIntent = Intent( Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))

    // Get the first app that can handle both VIEW intents and custom tabs service calls.
    val resolvedActivityList = pm.queryIntentActivities( activityIntent, 0)
    var packageName: String? = null
    // Takes the first VIEW handler that also exposes the custom tabs service. A browser without
    // that service is skipped.
    for (info in resolvedActivityList) {
        val serviceIntent =
            Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        serviceIntent.setPackage(info.activityInfo.packageName)
        if (DeepLinkUtils.resolves( serviceIntent, pm)) {
            packageName = info.activityInfo?.packageName
            break
        }
    }

    // Stays null when no handler supports custom tabs, so openUrl falls back to a plain VIEW
    // intent.
    packageNameToUse = packageName
    return packageNameToUse
}

/**
 * Builds CustomTabs Intent.
 *
 * @return the built CustomTabs intent
 */
fun createCustomTabsIntent( activity: Activity): CustomTabsIntent {
    // Creates a CustomTabs colorSchemeParams that will be applied to this intent.
    val colorSchemeParams = CustomTabColorSchemeParams.Builder()
        .setToolbarColor(ContextCompat.getColor( activity, R.color.primary))
        .build()

    // Creates a CustomTabs intent with given properties and colorSchemeParams.
    return CustomTabsIntent.Builder()
        .setShareState(CustomTabsIntent.SHARE_STATE_ON)
        .setDefaultColorSchemeParams(colorSchemeParams)
        .setShowTitle(true)
        .build()
}

/**
 * Opens the given url in custom tabs if present, else browser.
 *
 * @param activity         the base activity to use
 * @param customTabsIntent custom tabs intent to launch with
 * @param url              to open
 */
fun openUrl(
    activity: Activity,  customTabsIntent: CustomTabsIntent, url: String
) {
    // Find a package supporting custom tabs
    val customTabsPackageName = findCustomTabsPackage(activity)
    val uri: Uri = Uri.parse(url)
    if (customTabsPackageName != null) {// open in custom tabs
        // Pinning the package makes the launch use the browser found above instead of the system
        // chooser.
        customTabsIntent.intent.setPackage(customTabsPackageName)

        // Opens the URL.
        customTabsIntent.launchUrl(
            activity,
            uri
        )
    } else {
        // Fallback when no custom tabs browser is found.
        val packageNameIntent =
            Intent(
                Intent.ACTION_VIEW,
                uri
            )
        // The intent is started only when canHandle returns true. Otherwise the URL is not opened
        // and nothing is shown.
        if (DeepLinkUtils.canHandle(
                activity,
                packageNameIntent
            )
        ) {
            activity.startActivity(packageNameIntent)
        }
    }
}

/** Opens links from the given activity in custom tabs if present, else the browser. */
fun forActivity(activity: Activity): ExternalLinkOpener =
    ExternalLinkOpener { _, uri -> openUrl(activity, createCustomTabsIntent(activity), uri.toString()) }
