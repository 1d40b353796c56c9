/*
 * Hybrid SDK error with no message or cause; only its type tells callers what failed.
 */
package com.evdedex.messaging.hybrid.commands.exceptions

internal class ConnectionNotReadyException : HybridSDKException()
