package util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/** Checks whether an intent has a component on this device to go to. */
object DeepLinkUtils {
    /** True when a service answers the intent. */
    @JvmStatic
    fun resolves(intent: Intent, pm: PackageManager): Boolean = pm.resolveService(intent, 0) != null

    /** True when an activity answers the intent. */
    @JvmStatic
    fun canHandle(context: Context, intent: Intent): Boolean = intent.resolveActivity(context.packageManager) != null
}
