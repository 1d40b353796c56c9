/*
 * Holds a country code and a jurisdiction mapped from JSON, both empty until set. fallbackInstance
 * is one lazily built shared instance.
 */
package com.dalribex.data.helper.model

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
class UserContext private constructor() {
    companion object {
        private const val JSON_FIELD_COUNTRY_CODE = "countryCode"
        private const val JSON_FIELD_JURISDICTION = "jurisdiction"

        private const val DEFAULT_JURISDICTION = "COM"
        private const val DEFAULT_COUNTRY_CODE = "GB"

        val fallbackInstance: UserContext by lazy { UserContext() }
    }

    @Json(name = JSON_FIELD_COUNTRY_CODE)
    var countryCode: String = ""
        private set

    @Json(name = JSON_FIELD_JURISDICTION)
    var jurisdiction: String = ""
        private set
}
