package engagement

/** One engagement that the engagement request answered. */
data class EngagementItem(val id: String, val timestamp: String?, val nonce: String?)
