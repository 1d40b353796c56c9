package app.consumer

import android.content.Context
import app.callback.ConsumerCallback
import app.callback.SubscriptionListener
import app.failure.ErrorInfo
import app.request2.AuthFlow
import auth.AuthMode
import auth.AuthParams
import conversation.ConversationManager
import errors.auth.AuthError
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger
import model.Consumer
import store.ConsumerStore

/**
 * Authentication and consumer state. Validation of tokens and reacting to invalid tokens.
 */
open class ConsumerManager(appContext: Context, private val brandId: String) {

    private val context: Context
    private var state: AuthState
    private val consumerStore: ConsumerStore
    private val tokenCallbacks = Collections.newSetFromMap(
            ConcurrentHashMap<ConsumerCallback, Boolean>())
    private val subscriptions = Collections.newSetFromMap(
            ConcurrentHashMap<SubscriptionListener, Boolean>())
    /**
     * Ensures onTokenExpired runs its block once per refresh; every auth outcome handler resets it
     * to false.
     */
    private val refreshing = AtomicBoolean(false)
    private var authFlow: AuthFlow? = null
    private var lastError: ErrorInfo? = null
    private var consumer: Consumer? = null

    /**
     * Current state of consumer authentication.
     * <br></br><br></br><b>FLOW</b>
     * <br></br>`NOT_AUTHENTICATED --> AUTH_IN_PROGRESS --> AUTHENTICATED | AUTH_FAILED`
     * <br></br>`AUTHENTICATED --> EXPIRED --> AUTH_IN_PROGRESS --> AUTHENTICATED | AUTH_FAILED`
     *
     * @see ConsumerCallback
     */
    enum class AuthState {
        /**
         * No consumer is logged in
         */
        NOT_AUTHENTICATED,

        /**
         * An auth request is in progress
         */
        AUTH_IN_PROGRESS,

        /**
         * A consumer is logged in
         */
        AUTHENTICATED,

        /**
         * An auth request has failed
         */
        AUTH_FAILED,

        /**
         * OAuth tokens have expired
         */
        EXPIRED
    }

    init {
        this.context = appContext
        this.state = AuthState.NOT_AUTHENTICATED
        this.consumerStore = ConsumerStore.getInstance(appContext)
        // With an empty brand ID, nothing is loaded and consumer starts as null.
        if (brandId.isNotEmpty()) {
            this.consumer = consumerStore.loadConsumer(brandId)
        }
    }

    companion object {

        /**
         * Get the brand ID used to create the consumer.
         *
         * @return Brand ID string that used to create the consumer.
         */
        @JvmStatic
        fun getBrandId(consumer: Consumer?): String? {
            // Yields null unless the auth params use AuthMode.AUTH.
            return consumer?.authParams()?.takeIf { it.authMode == AuthMode.AUTH }?.brandId
        }
    }

    /**
     * Returns the current consumer credentials, if available.
     *
     * @return Returns the current consumer, if available, null otherwise.
     */
    @Synchronized
    open fun getConsumer(): Consumer? {
        return consumer
    }

    /**
     * Returns the stored authentication type for a given brand.
     */
    fun getAuthType(brandId: String): AuthMode? {
        return consumerStore.loadAuthMode(brandId)
    }

    /**
     * Notifies subscribers and pending callbacks that the tokens have expired.
     * Runs [block] unless a refresh is already running.
     *
     * @param exception the exception that reported the expiry
     */
    fun onTokenExpired(exception: Exception, block: () -> Unit) {
        // Only the caller that flips false to true runs block, and it runs outside the lock.
        if (refreshing.compareAndSet(false, true)) {
            block()
        }

        // Listeners are told of a move to EXPIRED, and each pending callback gets a single
        // TOKEN_EXPIRED failure with status 401.
        synchronized(this) {
            val previousState = state
            val consumer = this.consumer
            // Notify all listeners we have expired.
            for (listener in subscriptions) {
                listener.onAuthStateChanged(previousState, AuthState.EXPIRED, consumer, null)
            }
            // Notify those awaiting refresh.
            for (callback in tokenCallbacks) {
                callback.onAuthFailed(ErrorInfo(AuthError.TOKEN_EXPIRED, exception, 401))
            }
            // Callbacks are cleared after notifying, so each one receives only one outcome.
            tokenCallbacks.clear()
        }
    }

    /** Whether a token refresh started by onTokenExpired is still waiting for an auth outcome. */
    fun isAuthPending(): Boolean = refreshing.get()

    fun clearAuthPending() {
        refreshing.set(false)
    }

    /**
     * If the current consumer credentials exists or not.
     */
    @Synchronized
    open fun hasConsumer(): Boolean {
        return consumer != null
    }

    /**
     * Whether we are currently authenticated.
     *
     * @return Returns true when we are authenticated, false otherwise.
     */
    @Synchronized
    fun isAuthenticated(): Boolean {
        // Both conditions are needed, because setAuthenticated() sets the state without a
        // consumer, and a failure can keep a consumer while AUTH_FAILED.
        return (state == AuthState.AUTHENTICATED
                && consumer != null)
    }

    /**
     * Start the authentication process according to the provided parameters.
     * <br></br>
     * Will fire callbacks and subscriptions based on the outcome.
     */
    @Synchronized
    fun authenticate(
            authParams: AuthParams?,
            email: String?,
            password: String?,
            scopes: List<String>?,
            redirectUri: String?,
            authorizationCode: String?,
            rememberMe: Boolean,
            callback: ConsumerCallback?) {
        // Only one flow is held at a time; a new authenticate() cancels the previous one.
        if (authFlow != null) {
            authFlow!!.cancel()
            authFlow = null
        }
        val previousState = state
        state = AuthState.AUTH_IN_PROGRESS
        if (callback != null) {
            // Pending callbacks accumulate across calls and are all answered by the next outcome,
            // then cleared.
            tokenCallbacks.add(callback)
        }
        val internalCallback = object : ConsumerCallback {

            override fun onAuthFailed(error: ErrorInfo) {
                handleAuthFailure(error, authParams)
            }

            override fun onAuthSuccess(consumer: Consumer) {
                // Locks the manager, not the callback object that this refers to inside the object
                // expression.
                synchronized(this@ConsumerManager) {
                    val hadConsumer = this@ConsumerManager.consumer != null
                    val hasConsumerId = !this@ConsumerManager.consumer?.consumerId().isNullOrEmpty()
                    val differentConsumer = this@ConsumerManager.consumer != consumer
                    // A swap happens only when a consumer with a non-empty ID already exists and
                    // differs from the new one; with no stored consumer, this is a plain login.
                    if (!hadConsumer || !hasConsumerId || !differentConsumer) {
                        handleLoginSuccess(consumer)
                    } else {
                        handleConsumerSwap(consumer)
                    }
                }
            }

            override fun onConsumerSwap(oldConsumer: Consumer, newConsumer: Consumer) {
            }
        }
        val flow = AuthFlow(
                context, brandId, email, authParams, password, scopes, redirectUri,
                authorizationCode, rememberMe, internalCallback)
        flow.start()
        authFlow = flow
        for (listener in subscriptions) {
            // The consumer is unchanged at this point, so it is passed as both the old and new
            // value.
            listener.onAuthStateChanged(previousState, state, consumer, consumer)
        }
    }

    /**
     * Set us to not be authenticated.
     */
    @Synchronized
    fun setNotAuthenticated() {
        this.state = AuthState.NOT_AUTHENTICATED
    }

    /**
     * Set us to be authenticated.
     */
    @Synchronized
    fun setAuthenticated() {
        this.state = AuthState.AUTHENTICATED
    }

    /**
     * Reset our state to not authenticated.
     * Clears the consumer, any ongoing auth flow and all listeners.
     */
    fun reset() {
        if (authFlow != null) {
            authFlow!!.cancel()
            authFlow = null
        }
        val previousState = state
        val prevConsumer = consumer
        state = AuthState.NOT_AUTHENTICATED
        consumer = null
        // Listeners hear the NOT_AUTHENTICATED transition before being removed, so they must
        // subscribe again to get later changes.
        for (listener in subscriptions) {
            listener.onAuthStateChanged(previousState, state, prevConsumer, null)
        }
        tokenCallbacks.clear()
        subscriptions.clear()
    }

    /**
     * Log the current consumer out.
     */
    @Synchronized
    open fun logOut() {
        // The stored consumer is cleared before the in-memory state is reset.
        consumerStore.clear()
        reset()
    }

    /**
     * Add a subscription listener for authentication state changes.
     *
     * @param subscription The listener
     */
    @Synchronized
    open fun addSubscription(subscription: SubscriptionListener) {
        subscriptions.add(subscription)
    }

    /**
     * Remove a subscription listener for authentication state changes.
     *
     * @param subscription The listener
     * @return True if removed successfully
     */
    @Synchronized
    fun removeSubscription(subscription: SubscriptionListener): Boolean {
        return subscriptions.remove(subscription)
    }

    /**
     * Handle an authentication flow failure by notifying all subscribers and callbacks.
     *
     * @param error The error that we failed to authenticate with
     */
    private fun handleAuthFailure(error: ErrorInfo, authParams: AuthParams?) {
        Logger.warn("ConsumerManager", "Auth failed. Reason: $error")
        // Reset before taking the lock so a later expiry can start another refresh.
        refreshing.set(false)
        synchronized(this) {
            val previousState = state
            val previousConsumer = consumer
            var clearOAuthCreds = false
            if (authParams != null) {
               // True only for AUTH mode with a non-blank auth key and a 401 status.
               clearOAuthCreds =  authParams.authMode == AuthMode.AUTH
                    && !authParams.authKey.isNullOrBlank()
                    && error.statusCode == 401
            }
            state = AuthState.AUTH_FAILED
            // The previous consumer is kept in memory unless clearOAuthCreds is true; then it is
            // dropped.
            consumer = if (previousConsumer != null && !clearOAuthCreds) {
                previousConsumer
            } else {
                null
            }
            lastError = error
            // The stored consumer is cleared on every failure, even when the in-memory one is
            // kept.
            consumerStore.saveConsumer(brandId, null)
            for (listener in subscriptions) {
                listener.onAuthStateChanged(previousState, state, previousConsumer, null)
            }
            for (callback in tokenCallbacks) {
                callback.onAuthFailed(error)
            }
            tokenCallbacks.clear()
        }
    }

    /**
     * Handle an authentication flow success by notifying all subscribers and callbacks.
     *
     * @param consumer The newly logged in consumer
     */
    private fun handleLoginSuccess(consumer: Consumer) {
        Logger.info("ConsumerManager", "Successfully logged in " + Logger.mask(consumer))
        refreshing.set(false)
        synchronized(this) {
            val previousState = state
            val previousConsumer = this@ConsumerManager.consumer
            state = AuthState.AUTHENTICATED
            this@ConsumerManager.consumer = consumer
            lastError = null

            // The consumer is persisted only while this brand is active; otherwise it lives in
            // memory only.
            if (ConversationManager.getInstance().isActiveBrand(brandId)) {
                consumerStore.saveConsumer(brandId, consumer)
            }

            for (listener in subscriptions) {
                listener.onAuthStateChanged(previousState, state, previousConsumer, consumer)
            }
            for (callback in tokenCallbacks) {
                callback.onAuthSuccess(consumer)
            }
            tokenCallbacks.clear()
        }
    }

    /**
     * Handle a situation where we logged in successfully but received an unexpected consumerId.
     * <br></br>
     * The original consumer is swapped out for the new one.
     *
     * @param newConsumer The newly logged in consumer
     */
    private fun handleConsumerSwap(newConsumer: Consumer) {
        Logger.info(
                "ConsumerManager",
                "Encountered unexpected consumerId; performing consumer swap from "
                        + Logger.mask(consumer)
                        + " to " + Logger.mask(newConsumer) + ".")
        refreshing.set(false)
        // Re-entrant, because the caller in onAuthSuccess already holds this lock.
        synchronized(this) {
            val previousConsumer = consumer
            state = AuthState.AUTHENTICATED
            consumer = newConsumer
            lastError = null

            if (ConversationManager.getInstance().isActiveBrand(brandId)) {
                consumerStore.saveConsumer(brandId, newConsumer)
            }

            for (listener in subscriptions) {
                // Reported as AUTHENTICATED to AUTHENTICATED whatever the previous state was.
                listener.onAuthStateChanged(
                        AuthState.AUTHENTICATED,
                        AuthState.AUTHENTICATED, previousConsumer, newConsumer)
            }
            for (callback in tokenCallbacks) {
                // Non-null, because the swap path is taken only when a consumer existed, and the
                // lock has been held since that check.
                callback.onConsumerSwap(previousConsumer!!, newConsumer)
            }
            tokenCallbacks.clear()
        }
    }
}
