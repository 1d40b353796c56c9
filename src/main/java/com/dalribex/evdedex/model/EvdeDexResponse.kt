/*
 * Immutable response record; all five fields are nullable, attributes nesting
 * EngagementAttributes.
 */
package com.dalribex.evdedex.model

import androidx.annotation.Keep

@Keep
data class EvdeDexResponse(
    val status: String?,
    val token: String?,
    val redirectUrl: String?,
    val errorCode: String?,
    val attributes: EngagementAttributes?
)
