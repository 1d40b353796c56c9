/*
 * Base Exception for the hybrid SDK errors, taking an optional message and cause.
 */
package com.evdedex.messaging.hybrid.commands.exceptions

open class HybridSDKException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
