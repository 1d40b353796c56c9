/*
 * Drives a messaging SDK session for a web wrapper fragment, from the page's routing data through
 * authorization to an open conversation. attach parses the routing JSON and starts authentication.
 * Authentication either requests authorization directly or first initializes the SDK, whose
 * completion registers a local broadcast receiver and then requests authorization. Results arrive
 * through onSuccess, onUnauthenticated and onError. Success fetches an engagement with SDE data
 * and identities, then shows or reconnects a conversation, and failures are sent to the page as
 * status strings through the fragment's bridge. Companion fields are shared by all instances,
 * while retryCount, loginStatus and isEngagementActive belong to each one.
 */
package app.auth

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import api.EngagementInfo
import app.callback.ErrorCallback
import app.identity.MonitoringIdentity
import app.monitoring.MonitoringFacade
import app.sdk.ConfigSource
import app.sdk.InitProperties
import app.sdk.MonitoringConfig
import auth.AuthMode
import auth.AuthParams
import auth.AuthResult
import callbacks.ErrorType
import callbacks.ResultCallback
import logout.BaseDialogFragment
import sde.SdeData
import sdk.core.MessagingSdk
import timber.log.Timber
import app.login.LoginFlowPresenter
import app.session.AppPreferences
import com.dalribex.data.service.FirebaseRegistrationIntentService
import com.dalribex.evdedex.model.EvdeDexResponse
import com.dalribex.evdedex.model.RoutingParameters
import com.dalribex.evdedex.model.Sdes
import com.dalribex.wrapper.WrapperFragment
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import org.json.JSONArray
import util.CookieUtils
import java.io.IOException
import java.lang.reflect.ParameterizedType

/**
 * Owns the EvdeDex SDK lifecycle: authentication, SDE merging, routing decisions,
 * notification handling, broadcast listening, and the engagement controls.
 */
class EvdeDexSession(
    private val settingsManager: AppPreferences,
    private val loginManager: LoginFlowPresenter,
    private val evdeDexHelper: CccAuthClient
) : CccAuthClient.AuthCallback {

    /**
     * Set by attach and startLogin; calling anything that reads it before one of those has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var wrapperFragment: WrapperFragment

    /**
     * Null until attach parses the page data; mergeSdesInfo later writes into the info map of its
     * first SDE in place.
     */
    private var routingParameters: RoutingParameters? = null
    private var isEngagementActive = false
    /**
     * Starts at 1, and onTokenExpired raises it to MAX_RETRY_COUNT (2) for a single
     * reauthorization. While it is 2, openEngagement reconnects instead of showing a conversation.
     * It is reset by attach, by a regained connection, and when retries run out.
     */
    private var retryCount = 1
    /**
     * Only the value "UNAUTHENTICATED" is read, by the connection-changed handler; "UNAUTHORIZED"
     * and "SUCCESS" simply mean not that.
     */
    private var loginStatus = "UNAUTHORIZED"

    /**
     * The fragment must be stored first because currentUrl, parsing and startAuthentication all
     * read it. Resetting the counter gives every attach one fresh token-expiry retry.
     */
    fun attach(wrapperFragment: WrapperFragment, webRoutingParametersResponse: String) {
        this.wrapperFragment = wrapperFragment
        currentUrl = wrapperFragment.currentUrl
        routingParameters = parseRoutingParameters(webRoutingParametersResponse)
        resetRetryCount()
        startAuthentication()
    }

    /**
     * When an unauthenticated conversation was flagged, the SDK is logged out and re-initialized
     * instead of opening an engagement. initSdk(..., true) then clears the flag and authorizes
     * again.
     */
    override fun onSuccess(response: EvdeDexResponse?) {
        loginStatus = "SUCCESS"
        if (settingsManager.isUnauthEvdeDexConversation) {
            startLogin(wrapperFragment, true)
        } else {
            val attributes = buildEngagementAttributes(response, mergeSdesInfo(response))
            openEngagement(response, attributes)
        }
    }

    /**
     * Pages that allow unauthenticated use get an engagement with an identity of two nulls.
     * Otherwise the user is sent to quick login or to the messenger URL built from the redirect.
     */
    override fun onUnauthenticated(response: EvdeDexResponse?) {
        val isUnAuth = routingParameters?.allowUnAuthenticated == true
        if (isUnAuth) {
            loginStatus = "UNAUTHENTICATED"
            openEngagement(response, listOf(MonitoringIdentity(null, null)))
        } else {
            val redirectUri = Uri.parse(response?.redirectUrl)
            // Writes the shared messengerUrl, which the else branch below and ACTION_MESSENGER in
            // handleLoginResult both load.
            buildMessengerUrl(redirectUri)
            if (settingsManager.canShowQuickLogin()) {
                loginManager.startLogin(wrapperFragment.currentUrl)
            } else {
                wrapperFragment.loadUrl2(messengerUrl)
            }
        }
    }

    /**
     * A result code of -1, from wrong arguments or an unmatched combination, falls through every
     * branch and does nothing.
     */
    fun handleLoginResult(arguments: List<*>) {
        when (resolveActionCode(arguments)) {
            ACTION_UNAUTHENTICATED -> postStatus("UNAUTHENTICATED")
            ACTION_LOGIN -> startSsoLogin()
            ACTION_MESSENGER -> wrapperFragment.loadUrl2(messengerUrl)
        }
    }

    /**
     * Notification id 1000 is the only one this class cancels; it is cleared before showing a
     * conversation, after logout and on reconnect.
     */
    fun cancelNotification(context: Context?) {
        val notificationManager =
            context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(1000)
    }

    /**
     * The extra is removed after reading, so a second call on the same intent returns false. For
     * example, the first call returns true and the next returns false.
     */
    fun consumePushFlag(intent: Intent): Boolean {
        val isPusHFlag = intent.getBooleanExtra("EXTRA_IS_LP_PUSH_MESSAGE", false)
        intent.removeExtra("EXTRA_IS_LP_PUSH_MESSAGE")
        return isPusHFlag
    }

    /**
     * Stores the "ssoid" parameter of the current page URL as the session token before
     * authenticating, so authorization can use it.
     */
    fun startSsoLogin() {
        isSsoLogin = true
        settingsManager.sessionToken =
            CookieUtils.getParameter(wrapperFragment.currentUrl, "ssoid")
        startAuthentication()
    }

    /**
     * On successful logout, both flags are cleared and the notification is cancelled. When
     * reinitSdk is true, the SDK is initialized again and the unauthenticated flag is cleared on
     * completion. Logout failure is reported only in that reinit case.
     */
    fun startLogin(wrapperFragment: WrapperFragment, reinitSdk: Boolean) {
        this.wrapperFragment = wrapperFragment
        MessagingSdk.logout(
            wrapperFragment.context,
            "YOUR_ACCOUNT_ID",
            "com.example.app",
            object : BaseDialogFragment {
                override fun onSuccess() {
                    isSdkReady = false
                    settingsManager.isEvdeDexConversationShown = false
                    cancelNotification(wrapperFragment.context)
                    if (reinitSdk) {
                        initSdk(wrapperFragment.currentUrl, true)
                    }
                }

                override fun onFailure() {
                    if (reinitSdk) {
                        postStatus("SDK_ERROR")
                    }
                }
            })
    }

    // region internals

    private fun registerLogoutReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction("ACTION_EVDEDEX_LOGOUT_BROADCAST")
            addAction("LP_ON_TOKEN_EXPIRED_INTENT_ACTION")
            addAction("LP_ON_CONNECTION_CHANGED_INTENT_ACTION")
            addAction("LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION")
        }
        // Unregistering first keeps a single registration when initSdk completes more than once,
        // so a broadcast is not handled twice.
        LocalBroadcastManager.getInstance(wrapperFragment.requireContext())
            .unregisterReceiver(logoutReceiver)
        LocalBroadcastManager.getInstance(wrapperFragment.requireContext())
            .registerReceiver(logoutReceiver, intentFilter)
    }

    /**
     * Each of the four actions in registerLogoutReceiver's filter has one branch here; an intent
     * without an action is ignored.
     */
    private val logoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            when (action) {
                "ACTION_EVDEDEX_LOGOUT_BROADCAST" -> {
                    // Acts only while a conversation is marked shown. The conversation is hidden
                    // unless it was already closed (isEngagementActive), and then the SDK is
                    // logged out without re-initializing.
                    if (settingsManager.isEvdeDexConversationShown()) {
                        if (!isEngagementActive) {
                            MessagingSdk.hideConversation(wrapperFragment.activity)
                        }
                        startLogin(wrapperFragment, false)
                    }
                }
                "LP_ON_TOKEN_EXPIRED_INTENT_ACTION" -> {
                    onTokenExpired()
                }
                "LP_ON_CONNECTION_CHANGED_INTENT_ACTION" -> {
                    val isConnected = intent.getBooleanExtra(
                        "LP_IS_CONNECTED_INTENT_BOOLEAN_EXTRA",
                        false
                    )
                    // Only a regained connection matters. After an unauthenticated login it sets
                    // the flag that makes the next onSuccess re-login, and it clears the
                    // notification and the retry budget.
                    if (isConnected) {
                        if (loginStatus == "UNAUTHENTICATED") {
                            settingsManager.setUnauthEvdeDexConversation(true)
                        }
                        cancelNotification(context)
                        resetRetryCount()
                    }
                }
                "LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION" -> {
                    onConversationClosed()
                }
            }
        }
    }

    /**
     * Marks the conversation closed so a later logout broadcast does not hide it again; showing a
     * new conversation clears the mark.
     */
    private fun onConversationClosed() {
        isEngagementActive = true
        wrapperFragment.bridge.sendCloseMessengerReload()
    }

    /**
     * Trace: first expiry at 1 moves to 2 and reauthorizes, and the next engagement reconnects. A
     * second expiry at 2 resets to 1, hides the conversation and reports "SDK_ERROR".
     */
    private fun onTokenExpired() {
        if (retryCount < MAX_RETRY_COUNT) {
            retryCount++
            startAuthentication()
        } else if (retryCount == MAX_RETRY_COUNT) {
            resetRetryCount()
            MessagingSdk.hideConversation(wrapperFragment.activity)
            postStatus("SDK_ERROR")
        }
    }

    private fun resetRetryCount() {
        retryCount = 1
    }

    /**
     * Also assigns the field; on IOException the previous value is kept and returned.
     */
    private fun parseRoutingParameters(webRoutingParametersResponse: String): RoutingParameters? {
        val moshi = Moshi.Builder().add(com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory()).build()
        val adapter = moshi.adapter(RoutingParameters::class.java)
        try {
            routingParameters = adapter.fromJson(webRoutingParametersResponse)!!
        } catch (e: IOException) {
            Timber.e(e)
        }
        return routingParameters
    }

    /**
     * Skips initialization when the shared isSdkReady says the SDK is already initialized.
     */
    private fun startAuthentication() {
        isLoginInProgress = true
        if (isSdkReady) {
            evdeDexHelper.requestAuthorization(wrapperFragment.currentUrl, this)
        } else {
            initSdk(wrapperFragment.currentUrl, false)
        }
    }

    /**
     * flag is true only for the re-initialization after logout in startLogin. url is captured now
     * and used for the authorization request after completion.
     */
    private fun initSdk(url: String, flag: Boolean) {
        val initParams = MonitoringConfig("YOUR_INSTALLATION_ID")
        MessagingSdk.initialize(
            wrapperFragment.context,
            InitProperties(
                "YOUR_ACCOUNT_ID",
                "com.example.app",
                initParams,
                object : ErrorCallback {
                    // A failed init leaves isSdkReady false and reports "SDK_ERROR".
                    override fun onError(e: Exception) {
                        isSdkReady = false
                        postStatus("SDK_ERROR")
                    }

                    override fun onComplete() {
                        isSdkReady = true
                        startRegistrationService()
                        registerLogoutReceiver()
                        if (flag) {
                            settingsManager.setUnauthEvdeDexConversation(false)
                        }
                        // Qualified this is needed because plain this is the ErrorCallback object.
                        evdeDexHelper.requestAuthorization(url, this@EvdeDexSession)
                    }
                })
        )
    }

    /**
     * Fetches an engagement for the given identities with SDE data from buildSdkParams; the
     * success path uses only the first engagement returned.
     */
    private fun openEngagement(response: EvdeDexResponse?, list: List<MonitoringIdentity>) {
        val engagementParams = buildSdkParams(response)
        val listener = object : ResultCallback {
            override fun onError(errorType: ErrorType, e: Exception?) {
                postStatus("SDK_ENGAGEMENT")
            }

            override fun onSuccess(lpEngagementResponse: AuthResult) {
                val engagements = lpEngagementResponse.engagements
                if (engagements == null || engagements.isEmpty()) {
                    postStatus("SDK_ENGAGEMENT")
                    return
                }
                val engagement = engagements[0]
                val engagementId = engagement.campaignId
                val timestamp = engagement.id
                // An empty contextId means no EngagementInfo is attached to configSource.
                val nonce = engagement.contextId.orEmpty()
                val sessionId = lpEngagementResponse.sessionId
                val ssoToken = lpEngagementResponse.visitorId

                try {
                    val authParams = AuthParams(toAuthState(response))
                    val configSource = ConfigSource()
                    authParams.authKey = response?.token
                    if (nonce.isNotEmpty()) {
                        val engagementInfo = EngagementInfo(
                            engagementId.toLong(), timestamp.toLong(), nonce, sessionId, ssoToken
                        )
                        configSource.engagementInfo = engagementInfo
                    }
                    configSource.setReadOnly(false)
                    // During the token-expiry retry (retryCount == 2), the new auth params go to
                    // MessagingSdk.reconnect instead of opening a conversation. The notification is left as is.
                    if (retryCount == MAX_RETRY_COUNT) {
                        MessagingSdk.reconnect(authParams)
                    } else {
                        cancelNotification(wrapperFragment.context)
                        val isSuccessful = MessagingSdk.showConversation(
                            wrapperFragment.activity, authParams, configSource
                        )
                        // Stored so the logout broadcast handler knows whether a conversation
                        // needs hiding.
                        settingsManager.isEvdeDexConversationShown = isSuccessful
                        if (!isSuccessful) {
                            postStatus("SDK_ERROR")
                        }
                        isEngagementActive = false
                    }
                } catch (e: IllegalArgumentException) {
                    postStatus("SDK_ENGAGEMENT")
                }
            }
        }
        MonitoringFacade.fetchEngagement(wrapperFragment.requireContext(), list, engagementParams, null, listener, false)
    }

    private fun buildMessengerUrl(redirectUri: Uri) {
        val uri = Uri.Builder()
            .scheme(redirectUri.scheme)
            .authority(redirectUri.authority)
            .path(redirectUri.path)
            .appendQueryParameter(
                "locale",
                redirectUri.getQueryParameter("locale")
            )
            .appendQueryParameter(
                "product",
                redirectUri.getQueryParameter("product")
            )
            .appendQueryParameter(
                "redirectMethod",
                redirectUri.getQueryParameter("redirectMethod")
            )
            .appendQueryParameter("url", wrapperFragment.currentUrl)
            .build()
        // The whole first URL is passed as an already-encoded path, and openMessenger=true is then
        // appended to it.
        messengerUrl = Uri.Builder()
            .encodedPath(uri.toString())
            .appendQueryParameter("openMessenger", "true")
            .toString()
    }

    private fun buildSdkParams(response: EvdeDexResponse?): SdeData {
        // Uses the merged routing parameters, so response SDE values are included in the sections
        // and SDE JSON sent with the engagement.
        val routingParameters = mergeSdesInfo(response)
        val sections = JSONArray(routingParameters?.sections)
        val sdesJson = buildSdesJson(routingParameters)
        return SdeData(null, sections, sdesJson)
    }

    private fun buildSdesJson(parameters: RoutingParameters?): JSONArray {
        val moshi = Moshi.Builder().add(com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory()).build()
        val type: ParameterizedType = Types.newParameterizedType(MutableList::class.java, Sdes::class.java)
        val adapter = moshi.adapter<List<Sdes?>>(type)
        // Serializes the SDE list with Moshi and reparses the string into an org.json JSONArray
        // for SdeData.
        return JSONArray(adapter.toJson(parameters?.sdes))
    }

    private fun buildEngagementAttributes(
        response: EvdeDexResponse?,
        parameters: RoutingParameters?
    ): List<MonitoringIdentity> {
        // Read after merging, so a customerId returned in the response replaces the stored one.
        val identityBrand = parameters?.sdes?.firstOrNull()
            ?.info?.get("customerId")
        val brand = response?.attributes?.issuer
        return listOf(MonitoringIdentity(identityBrand, brand))
    }

    /** Copies the non-null SDE info values of the response into the first stored SDE. */
    private fun mergeSdesInfo(response: EvdeDexResponse?): RoutingParameters? {
        // This mutates the stored routingParameters in place, so merged values persist into later
        // requests. Values are skipped when the first stored SDE or its info map is missing.
        val routingParameters = this.routingParameters
        val requestSdes = routingParameters?.sdes?.firstOrNull()
        response?.attributes?.sdes?.firstOrNull()?.info?.forEach { entry ->
            if (entry.value != null) {
                // Example: stored {a=0, c=2} and response {a=1, b=null} give {a=1, c=2}, because
                // null values are skipped.
                requestSdes?.info?.put(entry.key, entry.value)
            }
        }
        return routingParameters
    }

    private fun toAuthState(response: EvdeDexResponse?): AuthMode {
        // "SUCCESS" with a token gives AUTH, and "UNAUTHENTICATED" without a token gives UN_AUTH.
        // Every other case, including a null response, gives SIGN_UP.
        return when {
            response != null && response.status == "SUCCESS" && response.token != null ->
                AuthMode.AUTH
            response != null && response.status == "UNAUTHENTICATED" && response.token == null ->
                AuthMode.UN_AUTH
            else -> AuthMode.SIGN_UP
        }
    }

    /** Maps the three boolean arguments sent by the page to one of the action codes, or -1. */
    private fun resolveActionCode(arguments: List<*>): Int {
        // Examples: [true,false,*] gives 22, [false,true,true] gives 11 and [false,false,*] gives
        // 10. [true,true,*] and [false,true,false] give -1, and a non-Boolean element throws
        // ClassCastException.
        if (arguments.size != 3) return -1
        val openLoginModal = arguments[0] as Boolean
        val isNotMobileDevice = arguments[1] as Boolean
        val isIeBrowser = arguments[2] as Boolean
        return when {
            openLoginModal && !isNotMobileDevice -> ACTION_MESSENGER
            !openLoginModal && isNotMobileDevice && isIeBrowser -> ACTION_LOGIN
            !openLoginModal && !isNotMobileDevice -> ACTION_UNAUTHENTICATED
            else -> -1
        }
    }

    private fun startRegistrationService() {
        // Started after each successful SDK initialization, just before the broadcast receiver is
        // registered.
        val intent = Intent(wrapperFragment.context, FirebaseRegistrationIntentService::class.java)
        wrapperFragment.context?.startService(intent)
    }

    /**
     * Internal failures and the helper's onError use the same bridge message, so the page sees one
     * error channel.
     */
    private fun postStatus(status: String) {
        wrapperFragment.bridge.sendOpenMessengerError(status)
    }

    override fun onError(status: String) {
        wrapperFragment.bridge.sendOpenMessengerError(status)
    }
    // endregion

    companion object {
        /**
         * These fields are shared by every instance and exposed as Java static fields; isSdkReady
         * decides whether authentication re-initializes the SDK.
         */
        @JvmField var isSdkReady = false
        @JvmField var isSsoLogin = false
        @JvmField var isLoginInProgress = false
        @JvmField var sdkVersionCode = 21
        @JvmField var currentUrl = ""
        @JvmField var messengerUrl = ""

        /**
         * A limit of 2 with a counter starting at 1 allows exactly one reauthorization per
         * token-expiry sequence.
         */
        private const val MAX_RETRY_COUNT = 2
        private const val ACTION_LOGIN = 11
        private const val ACTION_UNAUTHENTICATED = 10
        private const val ACTION_MESSENGER = 22
    }
}
