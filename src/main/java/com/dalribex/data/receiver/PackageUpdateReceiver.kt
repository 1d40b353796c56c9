/*
 * Launches StartupActivity after the app's package is replaced, and ignores every other broadcast
 * action.
 */
package com.dalribex.data.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalribex.ui.StartupActivity

class PackageUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Flavour check, constant for this build
        val isAlfresco = ("alfresco" == "alfresco")
        val isPackageReplaced = (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED)
        if (isAlfresco && isPackageReplaced) {
            val startIntent = Intent(context, StartupActivity::class.java)
            // NEW_TASK is needed to start an activity from a receiver's context. SINGLE_TOP reuses
            // StartupActivity if it is already on top.
            startIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(startIntent)
        }
    }
}
