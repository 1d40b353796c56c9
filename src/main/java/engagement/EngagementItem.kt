package engagement

/** One engagement that the engagement request answered: its campaign, its id and its context. */
data class EngagementItem(val campaignId: String, val id: String, val contextId: String?)
