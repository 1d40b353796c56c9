/*
 * Entry pairing a nullable type with a nullable mutable string map.
 */
package com.dalribex.evdedex.model

import androidx.annotation.Keep

@Keep
data class Sdes(val type: String?, val info: MutableMap<String, String>?)
