package auth

/**
 * What may be reported about a sign-in: its mode and whether a code or token was given, never the
 * code or token itself.
 */
data class AuthData(val authMode: AuthMode, val hasCredentials: Boolean)
