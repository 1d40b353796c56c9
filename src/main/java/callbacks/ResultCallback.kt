package callbacks

import auth.AuthResult

/**
 * The result callback received on initialization with invite generation params.
 */
interface ResultCallback {

    /**
     * Callback on success with authentication params.
     * @param result the AuthResult object that encapsulate the authentication params.
     *
     */
    fun onSuccess(result: AuthResult)


    /**
     * Callback on error with error details.
     * @param exception the exception
     *
     */
    fun onError(errorType: ErrorType, exception : Exception?)
}
