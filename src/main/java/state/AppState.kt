package state

/**
 * The signed-in user's data as the site last synced it (NativeApi.syncUserData). Keys are the
 * site's names; a flag missing from the data reads as false.
 */
object AppState {
    @Volatile private var userData: Map<String, Any?> = emptyMap()

    @JvmStatic
    fun applyUserData(data: Map<String, Any?>) {
        userData = HashMap(data)
    }

    @JvmStatic fun getBoolean(key: String): Boolean = userData[key] == true

    @JvmStatic fun isFeatureEnabled(key: String): Boolean = getBoolean(key)

    @JvmStatic fun isLoggedIn(): Boolean = getBoolean("isLoggedIn")

    /**
     * Fingerprint (and PIN) setup happens for a signed-in user; a signed-out user logs in with
     * them instead.
     */
    @JvmStatic fun isFingerprintSetup(): Boolean = isLoggedIn()

    @JvmStatic fun getDeviceId(): String? = userData["deviceId"] as String?

    /** The whole user data as last synced. */
    @JvmStatic fun getState(): Map<String, Any?> = userData

    @JvmStatic fun getUserId(): Any? = userData["userId"]

    @JvmStatic fun getAccountId(): String? = userData["accountId"]?.toString()

    @JvmStatic fun isNotificationsEnabled(): Boolean = getBoolean("notificationsEnabled")

    @JvmStatic fun getSessionToken(): String? = userData["sessionToken"] as String?

    @JvmStatic fun getLocaleCode(): String? = userData["localeCode"] as String?

    /** The user's language is the locale code the site synced. */
    @JvmStatic fun getLanguage(): String? = getLocaleCode()

    @JvmStatic fun getLocale(): String = getLocaleCode().orEmpty()

    @JvmStatic fun isLoginPromptEnabled(): Boolean = getBoolean("loginPromptEnabled")

    @JvmStatic fun getVersion(): Any? = userData["version"]
}
