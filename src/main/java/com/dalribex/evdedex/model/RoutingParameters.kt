/*
 * Section names and Sdes entries; unauthenticated access defaults to false.
 */
package com.dalribex.evdedex.model

import androidx.annotation.Keep

@Keep
data class RoutingParameters(
    val sections: List<String>?,
    val sdes: List<Sdes>?,
    val allowUnAuthenticated: Boolean = false
)
