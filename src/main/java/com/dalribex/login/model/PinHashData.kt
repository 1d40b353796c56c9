/*
 * Builds a payload that carries a hash of the PIN joined with the device identifier in place of
 * the PIN, then turns that payload into a key-value map. Callers set fields on the Builder,
 * through either the chaining methods or the plain setters, and then call build. build computes
 * the hash once, from the pin and device identifier held at that moment. toFieldMap serializes the
 * built object with Moshi, writing deviceIdentifier and redirectUrl under the JSON keys udi and
 * url, and parses that JSON back into a map.
 */
package com.dalribex.login.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import timber.log.Timber
import util.HashUtils
import util.JsonUtils.parseJsonStringToMap
import java.io.IOException

@Keep
class PinHashData private constructor(
        @Json(name = "udi") val deviceIdentifier: String?,
        @Json(name = "url") val redirectUrl: String?,
        val pinHash: String?,
        val applicationId: String?,
        val sessionToken: String?,
        val product: String?,
        val redirectMethod: String?) {

    data class Builder(
            // The raw pin is never serialized; only its hash is exposed.
            @Transient private var pin: String? = null,
            private var deviceIdentifier: String? = null,
            private var redirectUrl: String? = null,
            private var applicationId: String? = null,
            private var sessionToken: String? = null,
            private var product: String? = null,
            private var redirectMethod: String? = null
    ) {
        fun product(product: String?): Builder {
            setProduct(product)
            return this
        }

        fun setProduct(product: String?) {
            this.product = product
        }

        fun redirectMethod(redirectMethod: String?): Builder {
            setRedirectMethod(redirectMethod)
            return this
        }

        fun setRedirectMethod(redirectMethod: String?) {
            this.redirectMethod = redirectMethod
        }

        fun sessionToken(sessionToken: String?): Builder {
            setSessionToken(sessionToken)
            return this
        }

        fun setSessionToken(sessionToken: String?) {
            this.sessionToken = sessionToken
        }

        fun applicationId(applicationId: String?): Builder {
            setApplicationId(applicationId)
            return this
        }

        fun setApplicationId(applicationId: String?) {
            this.applicationId = applicationId
        }

        fun deviceIdentifier(deviceIdentifier: String?): Builder {
            setDeviceIdentifier(deviceIdentifier)
            return this
        }

        fun setDeviceIdentifier(deviceIdentifier: String?) {
            this.deviceIdentifier = deviceIdentifier
        }

        fun redirectUrl(redirectUrl: String?): Builder {
            setRedirectUrl(redirectUrl)
            return this
        }

        fun setRedirectUrl(redirectUrl: String?) {
            this.redirectUrl = redirectUrl
        }

        fun pin(pin: String?): Builder {
            setPin(pin)
            return this
        }

        fun setPin(pin: String?) {
            this.pin = pin
        }

        /**
         * Kotlin string concatenation turns a null part into the text "null", so pin "1234" with
         * no device identifier hashes the input "1234null".
         */
        private fun computePinHash(): String {
            return HashUtils.sha256Hex(pin + deviceIdentifier)
        }

        /**
         * The hash is taken only here, so setter order does not matter; builder changes after this
         * call leave the returned object unchanged.
         */
        fun build(): PinHashData {
            return PinHashData(deviceIdentifier, redirectUrl, computePinHash(), applicationId, sessionToken, product, redirectMethod)
        }
    }

    fun toFieldMap(): Map<String, Any> {
        // An IOException is logged and this empty map is returned instead of throwing.
        var map: Map<String, Any> = HashMap(0)
        try {
            // A new Moshi instance is built on every call. Moshi skips null properties by default,
            // so unset fields are absent from the map.
            map = parseJsonStringToMap(Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(PinHashData::class.java).toJson(this))
        } catch (e: IOException) {
            Timber.e(e)
        }
        return map
    }
}
