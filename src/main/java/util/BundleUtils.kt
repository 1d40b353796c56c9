/*
 * Converts between JSON objects and string-keyed maps with one shared Moshi adapter, and flattens
 * a Bundle into JSON.
 */
package util

import android.os.Bundle
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.EOFException

/** JSON to and from the maps and bundles the page and the pushes carry. */
object BundleUtils {
    private val adapter = Moshi.Builder().build()
        .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    @JvmStatic
    fun toJson(map: Map<String, Any?>): String = adapter.toJson(map)

    /**
     * Every bundle value becomes its toString text, so numbers and nested bundles arrive as
     * strings; null values stay JSON null.
     */
    @JvmStatic
    fun toJsonString(bundle: Bundle): String =
        toJson(bundle.keySet().associateWith { key -> @Suppress("DEPRECATION") bundle.get(key)?.toString() })

    @JvmStatic
    @Throws(JsonEncodingException::class, EOFException::class)
    fun toMap(json: String): Map<String, Any?> = adapter.fromJson(json) ?: emptyMap()
}
