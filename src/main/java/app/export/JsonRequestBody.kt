package app.export

import body.Body
import gd.k_2

class JsonRequestBody(private val jsonObject: k_2) : Body {
    /**
     * The text is rebuilt from jsonObject on every get() call.
     */
    override fun get(): String = jsonObject.toString()
    override fun getContentType(): String = "application/json"
    override fun isJson(): Boolean = true
}
