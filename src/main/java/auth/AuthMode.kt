package auth

/**
 * How a consumer signs in: AUTH with a code or token from the host app, UN_AUTH as a guest,
 * SIGN_UP to create an account.
 */
enum class AuthMode {
    AUTH,
    UN_AUTH,
    SIGN_UP
}
