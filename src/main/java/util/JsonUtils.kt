package util

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/** JSON helpers. */
object JsonUtils {
    private val mapAdapter = Moshi.Builder().build().adapter<Map<String, Any>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    /** Reads a JSON object into a map; numbers come back as Double. Throws IOException on bad JSON. */
    @JvmStatic
    fun parseJsonStringToMap(json: String): Map<String, Any> = mapAdapter.fromJson(json) ?: emptyMap()
}
