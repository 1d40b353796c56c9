package api

import java.io.Serializable

/** The engagement a conversation is opened for. */
class EngagementInfo(
    val campaignId: Long,
    val engagementId: Long,
    val contextId: String?,
    val sessionId: String?,
    val visitorId: String?,
) : Serializable
