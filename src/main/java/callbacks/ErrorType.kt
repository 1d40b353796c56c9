package callbacks

/**
 * Values passed to ResultCallback.onError. The first four concern auth setup and input. The rest
 * classify failures while generating auth params.
 */
enum class ErrorType {
    /**
     * ErrorType for not initialized auth.
     */
    NOT_INITIALIZED,

    /**
     * ErrorType for error when trying to init auth.
     */
    INITIALIZATION_ERROR,


    /**
     * ErrorType for error when trying to logout from auth.
     */
    LOGOUT_ERROR,

    /**
     * ErrorType for not entered auth params.
     */
    PARAMETER_MISSING,

    /**
     * ErrorType for no network error when trying to generate auth params.
     */
    NO_NETWORK,

    /**
     * ErrorType for request error when trying to generate auth params.
     */
    REQUEST_ERROR,


    /**
     * ErrorType for CSDS error when trying to generate auth params.
     */
    CSDS_ERROR,

    /**
     * ErrorType for ACCDN service error when trying to generate auth params.
     */
    ACCDN_ERROR,

    /**
     * ErrorType for IDP error when trying to generate auth params.
     */
    IDP_ERROR,

}
