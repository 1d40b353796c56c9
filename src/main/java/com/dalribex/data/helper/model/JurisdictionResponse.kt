/*
 * Holds a jurisdiction URI and a user context mapped from JSON, both starting as shared fallback
 * instances. productionUri rebuilds a Uri from the stored scheme, authority and path. jurisdiction
 * then reads that Uri's authority and keeps its final dot-separated part.
 */
package com.dalribex.data.helper.model

import android.net.Uri
import androidx.annotation.Keep
import com.squareup.moshi.Json
import java.util.regex.Pattern

@Keep
class JurisdictionResponse private constructor() {

    @Json(name = JSON_FIELD_JURISDICTION_URI)
    private var jurisdictionUri: JurisdictionUri

    @Json(name = JSON_FIELD_USER_CONTEXT)
    var userContext: UserContext
        private set

    companion object {
        private const val JSON_FIELD_JURISDICTION_URI = "jurisdictionUri"
        private const val JSON_FIELD_USER_CONTEXT = "userContext"
        private const val JURISDICTION_MATCHER = "([^.]+)$"

        /**
         * One lazily built shared instance that holds only the fallback values.
         */
        val fallbackInstance: JurisdictionResponse by lazy { JurisdictionResponse() }
    }

    init {
        jurisdictionUri = JurisdictionUri.fallbackInstance
        userContext = UserContext.fallbackInstance
    }

    val jurisdiction: String
        get() {
            val inputString = productionUri.authority
            val pattern = Pattern.compile(JURISDICTION_MATCHER)
            val matcher = pattern.matcher(inputString)
            return if (matcher.find()) {
                matcher.group(0)
            } else ".com"
        }

    /**
     * @return Uri object built from the scheme, authority and path of the jurisdiction URI.
     */
    val productionUri: Uri
        get() =
            Uri.Builder().scheme(jurisdictionUri.scheme).
                    encodedAuthority(jurisdictionUri.authority).path(jurisdictionUri.path).build()

}
