package push

import auth.AuthParams

/** A messaging push parsed from its data: the brand's new message and what reopening it needs. */
class ChatMessage(
    val brandId: String,
    val message: String,
    val conversationId: String?,
    val authKey: String?,
) {
    var ttrConfig: TtrConfig? = null
    var authParams: AuthParams? = null

    /** The response-time setting a push carries. */
    class TtrConfig(val isEnabled: Boolean)
}
