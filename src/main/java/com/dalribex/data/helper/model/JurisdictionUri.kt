/*
 * Holds the scheme, authority and path of a production URI, read from JSON. Before any JSON is
 * applied, init splits a fixed default URI into these three parts.
 */
package com.dalribex.data.helper.model

import android.net.Uri
import androidx.annotation.Keep
import com.squareup.moshi.Json

/**
 * Scheme, authority and path of the production URI.
 */
@Keep
class JurisdictionUri private constructor() {

    @Json(name = JSON_FIELD_SCHEME)
    var scheme: String?
        private set

    @Json(name = JSON_FIELD_AUTHORITY)
    var authority: String?
        private set

    @Json(name = JSON_FIELD_PATH)
    var path: String?
        private set

    companion object {
        private const val JSON_FIELD_AUTHORITY = "authority"
        private const val JSON_FIELD_PATH = "path"
        private const val JSON_FIELD_SCHEME = "scheme"

        /**
         * One lazily built shared instance that keeps only the defaults from init.
         */
        val fallbackInstance: JurisdictionUri by lazy { JurisdictionUri() }
    }

    init {
        val uri = Uri.parse("https://www.sportsexchange.example/exchange")
        authority = uri.authority
        path = uri.path
        scheme = uri.scheme
    }
   
}
