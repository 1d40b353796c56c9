/*
 * Immutable holder pairing nullable Sdes entries with a nullable issuer string.
 */
package com.dalribex.evdedex.model

import androidx.annotation.Keep

@Keep
data class EngagementAttributes(val sdes: List<Sdes>?, val issuer: String?)
