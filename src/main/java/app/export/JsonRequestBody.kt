/*
 * Request body that sends a Gson JsonObject as its serialized text, marked with the JSON content
 * type.
 */
package app.export

import body.Body
import com.google.gson.JsonObject

class JsonRequestBody(private val jsonObject: JsonObject) : Body {
    override fun get(): String = jsonObject.toString()
    override fun getContentType(): String = "application/json"
    override fun isJson(): Boolean = true
}
