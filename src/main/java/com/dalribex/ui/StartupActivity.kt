/*
 * Runs the launch screen. On API levels above S_V2 it asks for the notification permission when
 * notifications are off, and it carries on whether the permission is granted or denied. On older
 * levels it carries on at once. Carrying on drops a duplicate launcher copy and checks
 * StartupGuard. It then starts two main-scope coroutines: one stores the Google advertising id in
 * AppPreferences, and the other waits on the latch before opening MainActivity, so the id is
 * saved, or its lookup has failed, before the main screen starts.
 */
package com.dalribex.ui

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import app.session.AppPreferences
import com.dalribex.MainApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import util.StartupGuard
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext

internal class StartupActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Tags the permission request so onRequestPermissionsResult can tell its own result apart from
     * any other.
     */
    private val permissionRequestCode = 101
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    // Released once the advertising id request has finished, successfully or not
    private val latch by lazy { CountDownLatch(1) }

    /**
     * Runs the lookup on an IO thread because getAdvertisingIdInfo blocks; counting down in
     * finally releases startMainActivity even when the lookup throws.
     */
    private fun requestGoogleAdvertisingId() = launch {
        withContext(Dispatchers.IO) {
            try {
                getSettingsManager(this@StartupActivity).setGoogleAdvertisingId(AdvertisingIdClient.getAdvertisingIdInfo(applicationContext).id)
            } catch (e: Exception) {
                Logger.instance.logError(e)
            } finally {
                latch.countDown()
            }
        }
    }

    /**
     * Waits on an IO thread so the main thread is never blocked; starting from finally means an
     * interrupted wait still opens MainActivity.
     */
    private fun startMainActivity() = launch {
        withContext(Dispatchers.IO) {
            try {
                latch.await()
            } catch (e: InterruptedException) {
                Logger.instance.logError(e)
            } finally {
                startActivity(Intent(this@StartupActivity, MainActivity::class.java))
            }
        }
    }

    private fun getSettingsManager(context: Context): AppPreferences {
        // Casts the application context to MainApplication, so it throws if the app runs under
        // another Application class.
        return (context.applicationContext as MainApplication)
            .component
            .appSession
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // S_V2 is API 32, so this branch covers API 33 and later, where POST_NOTIFICATIONS is a
        // runtime permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            val notificationManager = getSystemService(NotificationManager::class.java)
            if (!notificationManager.areNotificationsEnabled()) {
                requestNotificationPermission()
            } else {
                proceedAfterPermission()
            }
        } else {
            proceedAfterPermission()
        }
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0,0)
    }

    fun requestNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    permissionRequestCode
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun proceedAfterPermission() {
        // A launcher start with flags set that is not the task root means the app is already
        // running in a task, so this copy finishes instead of starting it again.
        if (!isTaskRoot) {
            val intent = intent
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                if (intent.flags != 0) {
                    finish()
                    return
                }
            }
        }

        // When the guard refuses, nothing is launched and the activity stays on screen.
        if (!StartupGuard.canStart(this)) {
            return
        }
        requestGoogleAdvertisingId()
        startMainActivity()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // Both outcomes carry on, so a denial never blocks startup.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedAfterPermission()
            } else {
                proceedAfterPermission()
            }
        }
    }

    companion object
}
