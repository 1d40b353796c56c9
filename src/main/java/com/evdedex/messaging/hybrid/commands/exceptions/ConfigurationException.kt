/*
 * Open hybrid SDK error for configuration failures, with an optional message and cause.
 */
package com.evdedex.messaging.hybrid.commands.exceptions

internal open class ConfigurationException(message: String? = null, cause: Throwable? = null) : HybridSDKException(message, cause)
