package app.tracing

/**
 * Attribute keys set on spans; getValue() is the key written to the export.
 */
enum class TraceAttributeKey(val value: String) {
    LP_ACCOUNT_ID("account.id"),
    LP_CAMPAIGN_ID("campaign.id"),
    LP_CONTEXT_ID("context.id"),
    LP_ENGAGEMENT_ID("engagement.id"),
    LP_SESSION_ID("session.id"),
    LP_VISITOR_ID("visitor.id"),
    METHOD("http.request.method"),
    URL_FULL("url.full")
}
