/*
 * checkSession reads the check URL and sends it asynchronously through the given OkHttpClient. It
 * parses the body with a shared Moshi adapter and hands the result to deliver, which moves it onto
 * the UI thread. Every path ends in one deliver call. An invalid URL, a network failure, a non-2xx
 * status or an unparsable body gives the fallback with update false; only a parsed answer gives
 * update true.
 */
package push

import android.app.Activity
import com.dalribex.R
import com.dalribex.data.helper.model.JurisdictionResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import logging.Logger
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Asks the site which jurisdiction (and so which site address) serves this user. The address of
 * the check is the preference [PREF_JURISDICTION_URL], else the string resource jurisdiction_url.
 * When the request or its answer fails, the callback gets JurisdictionResponse.fallbackInstance.
 */
class LoginManager(private val activity: Activity, private val httpClient: OkHttpClient) {

    interface Callback {
        fun onJurisdictionLoaded(response: JurisdictionResponse, update: Boolean)
    }

    fun checkSession(callback: Callback) {
        // packageName + "_preferences" is the file that Android's default shared preferences use,
        // so a value the app stores there is read here.
        val prefs = activity.getSharedPreferences(activity.packageName + "_preferences", Activity.MODE_PRIVATE)
        val url = prefs.getString(PREF_JURISDICTION_URL, null) ?: activity.getString(R.string.jurisdiction_url)
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            // OkHttp rejects a malformed URL with IllegalArgumentException. The fallback is then
            // delivered without any network call.
            return deliver(callback, JurisdictionResponse.fallbackInstance, false)
        }
        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the response in every case. A null body throws at !! and is caught
                // like a parse error. fromJson can also return null for a JSON null, which falls
                // back the same way.
                val answer = response.use {
                    try {
                        if (it.isSuccessful) adapter.fromJson(it.body!!.source()) else null
                    } catch (e: Exception) {
                        Logger.logError(e)
                        null
                    }
                }
                // update tells the caller whether the answer came from the site (true) or is the
                // fallback (false).
                deliver(callback, answer ?: JurisdictionResponse.fallbackInstance, answer != null)
            }

            override fun onFailure(call: Call, e: IOException) {
                Logger.logError(e)
                deliver(callback, JurisdictionResponse.fallbackInstance, false)
            }
        })
    }

    private fun deliver(callback: Callback, response: JurisdictionResponse, update: Boolean) {
        activity.runOnUiThread { callback.onJurisdictionLoaded(response, update) }
    }

    companion object {
        const val PREF_JURISDICTION_URL = "PREF_JURISDICTION_URL"
        /**
         * One adapter is shared by all instances. KotlinJsonAdapterFactory lets Moshi fill Kotlin
         * constructor properties by reflection.
         */
        private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(JurisdictionResponse::class.java)
    }
}
