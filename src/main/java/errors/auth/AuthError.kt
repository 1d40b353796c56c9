/*
 * Lists authentication failure kinds as constants of an enum implementing ErrorKind.
 */
package errors.auth

enum class AuthError : ErrorKind {
    NETWORK,
    CLIENT,
    AUTH_INVALID,
    IDP_FAILURE,
    INVALID_CERTIFICATE,
    USER_EXPIRED,
    TOKEN_EXPIRED,
    STEP_UP_FAILURE,
    UNKNOWN
}
