/*
 * Shows a long toast from a string resource on the activity's UI thread, so either method may be
 * called from any thread.
 */
package util

import android.app.Activity
import android.widget.Toast
import com.dalribex.R

/** Tells the user the page could not be shown. */
object WindowUtils {
    @JvmStatic
    fun showConnectionError(activity: Activity) =
        activity.runOnUiThread { Toast.makeText(activity, R.string.internet_connection_lost_msg, Toast.LENGTH_LONG).show() }

    @JvmStatic
    fun showError(activity: Activity) =
        activity.runOnUiThread { Toast.makeText(activity, R.string.web_app_error, Toast.LENGTH_LONG).show() }
}
