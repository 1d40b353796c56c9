package auth

import engagement.EngagementItem

/**
 * The outcome of an engagement request: the engagements offered to the consumer, and the session
 * and visitor they were offered in.
 */
class AuthResult(val engagements: List<EngagementItem>?, val sessionId: String?, val visitorId: String?)
