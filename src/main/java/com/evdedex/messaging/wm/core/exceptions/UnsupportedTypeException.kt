/*
 * Exception whose message property returns the text it was given; it carries no cause.
 */
package com.evdedex.messaging.wm.core.exceptions

internal class UnsupportedTypeException(override val message: String?) : Exception()
