/*
 * Turns appointment and conversation actions into analytics events. Each method packs its
 * arguments into named EventParam values under one EventType and hands the resulting
 * AnalyticsEvent to the injected AnalyticsService in a single logEvent call. The class keeps no
 * state besides that service, so the methods can be called in any order, independently of each
 * other.
 */
package app.analytics

import analytics.AnalyticsEvent
import analytics.AnalyticsService
import analytics.EventParam
import analytics.EventType
import auth.AuthMode

/**
 * Declared open, so it can be subclassed. Every method passes nullable arguments such as authMode
 * or transactionId straight into EventParam without filtering, so a null value still gets an
 * EventParam under its key.
 */
open class AppointmentAnalytics(
    private val analyticsService: AnalyticsService
) {
    /**
     * Logs a structured-content click; scActionType is sent under the key action.
     */
    fun logStructuredContentClick(
        authMode: AuthMode?,
        language: String,
        richContent: Boolean,
        scActionType: String
    ) {
        // Parameter keys mix snake_case (auth_type) and camelCase (richContent). They are literal
        // strings, so renaming one here changes the key the event carries.
        analyticsService.logEvent(
            AnalyticsEvent(
                EventType.CLICK_STRUCTURED_CONTENT,
                EventParam("auth_type", authMode),
                EventParam("language", language),
                EventParam(
                    "richContent", richContent
                ),
                EventParam("action", scActionType)
            )
        )
    }

    fun logScImageFailed(
        authMode: AuthMode?,
        language: String,
        imageUrl: String,
        error: String?
    ) {
        analyticsService.logEvent(
            AnalyticsEvent(
                EventType.LOAD_SC_IMAGE_FAILED,
                EventParam("auth_type", authMode),
                EventParam("language", language),
                EventParam("url", imageUrl),
                EventParam("error", error)
            )
        )
    }

    /**
     * Same shape as logProactiveMessageShown plus the isOutBoundCampaignConversation flag, whose
     * key keeps that exact capitalisation.
     */
    fun logConversationRequested(
        authMode: AuthMode?,
        language: String,
        isOutBoundCampaignConversation: Boolean,
        richContent: Boolean,
        transactionId: String?
    ) {
        analyticsService.logEvent(
            AnalyticsEvent(
                EventType.REQUEST_CONVERSATION,
                EventParam("auth_type", authMode),
                EventParam("language", language),
                EventParam("isOutBoundCampaignConversation", isOutBoundCampaignConversation),
                EventParam(
                    "richContent", richContent
                ),
                EventParam("transaction_id", transactionId)
            )
        )
    }

    fun logProactiveMessageShown(
        authMode: AuthMode?,
        language: String,
        richContent: Boolean,
        transactionId: String?
    ) {
        analyticsService.logEvent(
            AnalyticsEvent(
                EventType.SHOW_PROACTIVE_MESSAGE_IN_CONVERSATION,
                EventParam("auth_type", authMode),
                EventParam("language", language),
                EventParam(
                    "richContent", richContent
                ),
                EventParam("transaction_id", transactionId)
            )
        )
    }

    /**
     * Records both successful and failed starts. isSuccessRequest tells them apart, and
     * errorMessage, like transactionId, is passed even when null.
     */
    fun logNewConversationStarted(
        authMode: AuthMode?,
        language: String,
        isSuccessRequest: Boolean,
        conversationId: String,
        transactionId: String?,
        errorMessage: String?
    ) {
        analyticsService.logEvent(
            AnalyticsEvent(
                EventType.START_NEW_CONVERSATION,
                EventParam("auth_type", authMode),
                EventParam("language", language),
                EventParam(
                    "isSuccessRequest", isSuccessRequest
                ),
                EventParam("conversation_id", conversationId),
                EventParam("transaction_id", transactionId),
                EventParam("error_message", errorMessage)
            )
        )
    }

    companion object
}
