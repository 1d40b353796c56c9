package util

import android.app.Activity

/** Whether the startup screen may go on to the main screen: not while it is closing. */
object StartupGuard {
    @JvmStatic
    fun canStart(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed
}
