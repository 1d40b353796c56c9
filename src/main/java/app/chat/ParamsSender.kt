package app.chat

/**
 * Represents the last step of the connect operation; it does the connect operation, i.e. it sends the request/s.
 */
internal interface ParamsSender {
    /**
     * Callers may omit params, in which case an empty map is passed.
     */
    fun execute(params: Map<String, Any> = HashMap())
}
