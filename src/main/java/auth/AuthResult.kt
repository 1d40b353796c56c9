package auth

import engagement.EngagementItem

/**
 * The outcome of an engagement request: the engagements offered to the consumer.
 */
class AuthResult(val engagements: List<EngagementItem>?)
