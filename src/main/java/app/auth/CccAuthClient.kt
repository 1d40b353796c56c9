/*
 * Sends an asynchronous authorization request through Retrofit and turns the outcome into one of
 * three callback paths. requestAuthorization builds the cookie, jurisdiction and locale arguments
 * and enqueues the call. AuthResponseCallback receives the result and routes it to onSuccess,
 * onUnauthenticated or onError. Server error codes go through handleErrorCode. Callers only ever
 * see the two error strings CCC_ERROR and UNAUTHORIZED.
 */
package app.auth

import api.AuthService
import com.dalribex.evdedex.model.EvdeDexResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import app.session.AppPreferences
import state.AppState
import util.CookieUtils
import app.web.SessionStore

class CccAuthClient(
    private val cccRetrofit: Retrofit,
    private val settingsManager: AppPreferences,
    private val jurisdictionResponseWrapper: SessionStore,
) {
    /**
     * Lazy, so the service proxy is created on the first requestAuthorization call rather than
     * when the client is constructed.
     */
    private val authService by lazy { cccRetrofit.create(AuthService::class.java) }

    fun requestAuthorization(url: String, callback: AuthCallback) {
        // The stored session token travels as the ssoid cookie for the given url; how the header
        // is formatted is left to CookieUtils.
        val cookieHeader = CookieUtils.createCookieHeader(url, "ssoid", settingsManager.sessionToken)
        val jurisdiction = jurisdictionResponseWrapper.jurisdiction
        val language = AppState.getLocaleCode()
        val call = authService.authorize(
            cookieHeader,
            "YOUR_CLIENT_ID",
            "org.example.app://oauth",
            "code",
            "JSON",
            "ExchangeAndroidWrapper",
            jurisdiction,
            language
        )
        // enqueue is asynchronous, so requestAuthorization returns before any callback runs; the
        // client itself is passed in so the response handler can reach handleErrorCode.
        call.enqueue(AuthResponseCallback(callback, this))
    }

    private class AuthResponseCallback(
        private val callback: AuthCallback,
        private val client: CccAuthClient
    ) : Callback<EvdeDexResponse> {

        override fun onResponse(call: Call<EvdeDexResponse>, response: Response<EvdeDexResponse>) {
            // When response.isSuccessful is false, CCC_ERROR is reported and the body is never read.
            if (!response.isSuccessful) {
                callback.onError(CCC_ERROR)
                return
            }

            val evdeDexResponse = response.body() as EvdeDexResponse
            // Status strings are matched exactly and case-sensitively, so "success" falls into the
            // else branch.
            when (evdeDexResponse.status) {
                "SUCCESS" -> {
                    callback.onSuccess(evdeDexResponse)
                }
                "UNAUTHENTICATED" -> {
                    callback.onUnauthenticated(evdeDexResponse)
                }
                else -> {
                    // Any other status without an errorCode is reported as CCC_ERROR.
                    if (evdeDexResponse.errorCode != null) {
                        client.handleErrorCode(evdeDexResponse.errorCode, callback)
                    } else {
                        callback.onError(CCC_ERROR)
                    }
                }
            }
        }

        override fun onFailure(call: Call<EvdeDexResponse>, t: Throwable) {
            // Transport and conversion failures yield the same CCC_ERROR as an HTTP error status,
            // so callers cannot tell them apart.
            callback.onError(CCC_ERROR)
        }
    }

    /**
     * Codes not listed here are reported as CCC_ERROR.
     */
    fun handleErrorCode(errorCode: String, callback: AuthCallback) {
        // Only UNAUTHORIZED_CUSTOMER produces UNAUTHORIZED. The four listed codes and any unknown
        // code, for example "FOO", all end in CCC_ERROR.
        when (errorCode) {
            "SERVER_ERROR", "UNSUPPORTED_RESPONSE_TYPE", "UNAUTHORIZED_CLIENT", "INVALID_CLIENT" -> callback.onError(
                CCC_ERROR
            )
            "UNAUTHORIZED_CUSTOMER" -> callback.onError(UNAUTHORIZED)
            else -> callback.onError(CCC_ERROR)
        }
    }

    /**
     * The two response callbacks receive the parsed body, while onError carries only one of the
     * companion's error strings.
     */
    interface AuthCallback {
        fun onSuccess(response: EvdeDexResponse?)
        fun onUnauthenticated(response: EvdeDexResponse?)
        fun onError(errorType: String)
    }

    companion object {
        /**
         * These constants are private, so implementers of AuthCallback must compare onError values
         * against the literal strings.
         */
        private const val CCC_ERROR = "CCC_ERROR"
        private const val UNAUTHORIZED = "UNAUTHORIZED"
    }
}
