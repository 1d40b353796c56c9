package auth

import engagement.EngagementItem

/**
 * The outcome of an engagement request: the engagements offered to the consumer, and the
 * monitoring session and visitor they were offered in.
 */
class AuthResult @JvmOverloads constructor(
    val engagements: List<EngagementItem>?,
    val sessionId: String? = null,
    val visitorId: String? = null
)
