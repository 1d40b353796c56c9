/*
 * Public hybrid SDK error with no message or cause; only its type informs callers.
 */
package com.evdedex.messaging.hybrid.commands.exceptions

class EmptyMessageException : HybridSDKException()
