package com.evdedex.messaging.sdk.api.exceptions

/**
 * Will be thrown in case when SDK is not initialized
 */
class SdkNotInitializedException : IllegalStateException("EvdeDex SDK is not initialized.") {

    /**
     * This empty companion lets extension functions be declared on the class name itself.
     */
    companion object

}
