/*
 * Records SDK lifecycle events (initialisation, showing and hiding the conversation, push
 * handling, logout, reconnect and push registration) through the shared AnalyticsService. Most
 * methods call setAccountId on that service before logEvent, and logHandlePush also calls
 * setContext; logInitialize and logShowConversation call neither. Two methods, logHandlePush and
 * logLogout, build their parameter list step by step and leave out null or empty optional values.
 * The others always pass every parameter, null ones included.
 */
package app.analytics

import analytics.ApiVersion
import analytics.AnalyticsEvent
import analytics.AnalyticsService
import analytics.EventName
import analytics.EventParam
import android.content.Context
import auth.AuthMode
import push.ParticipantInfo
import app.sdk.PusherMode

open class ConversationAnalytics(
    private val analyticsService: AnalyticsService
) {
    fun logShowConversation(
        version: ApiVersion,
        authMode: AuthMode?,
        hasCampaignInfo: Boolean,
        isHostControl: Boolean,
        error: String?
    ) {
        // The event name, not a parameter, records who controls the conversation: isHostControl
        // true gives SHOW_CONVERSATION_HOST_CONTROL, false gives SHOW_CONVERSATION_LP_CONTROL.
        analyticsService.logEvent(
            AnalyticsEvent(
                if (isHostControl) EventName.SHOW_CONVERSATION_HOST_CONTROL else EventName.SHOW_CONVERSATION_LP_CONTROL,
                EventParam(
                    "api_version", version.versionNumber
                ),
                EventParam("auth_type", authMode),
                EventParam(
                    "has_campaign_info", hasCampaignInfo
                ),
                EventParam("error", error)
            )
        )
    }

    /**
     * Open, like logHideConversation, so a subclass can replace it. It sets the account id before
     * logging GET_SDK_VERSION with the version string, which may be null.
     */
    open fun logSdkVersion(accountId: String?, lpSdkVersion: String?) {
        analyticsService.setAccountId(accountId)
        analyticsService.logEvent(
            AnalyticsEvent(
                EventName.GET_SDK_VERSION, EventParam(
                    "lp_sdk_version", lpSdkVersion
                )
            )
        )
    }

    fun logHandlePush(
        version: ApiVersion,
        context: Context?,
        accountId: String?,
        showNotification: Boolean,
        isOutboundCampaignPush: Boolean,
        backendService: String?,
        error: String?,
        richContent: Boolean
    ) {
        analyticsService.setAccountId(accountId)
        analyticsService.setContext(context)
        // Collects parameters in a mutable list so optional ones can be skipped. The list is then
        // spread into AnalyticsEvent's varargs with *params.toTypedArray().
        val params: MutableList<EventParam> = ArrayList()
        params.add(EventParam("is_outbound_campaign_push", isOutboundCampaignPush))
        params.add(
            EventParam(
                "api_version", version.versionNumber
            )
        )
        params.add(EventParam("show_notification", showNotification))
        params.add(
            EventParam(
                "richContent", richContent
            )
        )
        // A null or empty backendService adds no backend_service key at all; for example,
        // backendService = "" gives four parameters instead of five.
        if (!backendService.isNullOrEmpty()) {
            params.add(
                EventParam(
                    "backend_service", backendService
                )
            )
        }
        if (!error.isNullOrEmpty()) {
            params.add(EventParam("error", error))
        }
        analyticsService.logEvent(
            AnalyticsEvent(
                EventName.HANDLE_PUSH, *params.toTypedArray()
            )
        )
    }

    open fun logHideConversation(
        version: ApiVersion,
        authMode: AuthMode?,
        accountId: String?,
        error: String?
    ) {
        analyticsService.setAccountId(accountId)
        analyticsService.logEvent(
            AnalyticsEvent(
                EventName.HIDE_CONVERSATION,
                EventParam(
                    "api_version", version.versionNumber
                ),
                EventParam("auth_type", authMode),
                EventParam("error", error)
            )
        )
    }

    /**
     * startupTime is logged as given; no unit conversion is applied here.
     */
    fun logInitialize(version: ApiVersion, startupTime: Long, error: String?) {
        analyticsService.logEvent(
            AnalyticsEvent(
                EventName.INITIALIZE,
                EventParam(
                    "api_version", version.versionNumber
                ),
                EventParam("startup_time", startupTime),
                EventParam("error", error)
            )
        )
    }

    fun logLogout(
        version: ApiVersion,
        accountId: String?,
        executionTime: Long,
        hasAppId: Boolean,
        forceLogout: Boolean,
        pushUnregisterType: PusherMode?,
        error: String?
    ) {
        analyticsService.setAccountId(accountId)
        val params: MutableList<EventParam> = ArrayList()
        params.add(
            EventParam(
                "api_version", version.versionNumber
            )
        )
        params.add(EventParam("execution_time", executionTime))
        params.add(EventParam("has_app_id", hasAppId))
        params.add(EventParam("force_logout", forceLogout))
        // When pushUnregisterType is null, the safe call yields null and push_unregister_type is
        // omitted; otherwise its name is logged.
        if (!pushUnregisterType?.name.isNullOrEmpty()) {
            params.add(EventParam("push_unregister_type", pushUnregisterType?.name))
        }
        // Unlike logHideConversation or logReconnect, a null or empty error adds no error key
        // here.
        if (!error.isNullOrEmpty()) {
            params.add(EventParam("error", error))
        }
        analyticsService.logEvent(
            AnalyticsEvent(
                EventName.LOGOUT, *params.toTypedArray()
            )
        )
    }

    /**
     * Same three parameters as logHideConversation under the RECONNECT name; error is included
     * even when null.
     */
    fun logReconnect(
        version: ApiVersion,
        accountId: String?,
        authMode: AuthMode?,
        error: String?
    ) {
        analyticsService.setAccountId(accountId)
        analyticsService.logEvent(
            AnalyticsEvent(
                EventName.RECONNECT,
                EventParam(
                    "api_version", version.versionNumber
                ),
                EventParam("auth_type", authMode),
                EventParam("error", error)
            )
        )
    }

    /**
     * push_platform is read from pushType.platform, so pushType is non-null by type.
     * hasNotificationToken records only whether a token exists.
     */
    fun logRegisterPusher(
        version: ApiVersion,
        accountId: String?,
        pushType: ParticipantInfo,
        authMode: AuthMode?,
        hasNotificationToken: Boolean,
        error: String?
    ) {
        analyticsService.setAccountId(accountId)
        analyticsService.logEvent(
            AnalyticsEvent(
                EventName.REGISTER_PUSHER,
                EventParam(
                    "api_version", version.versionNumber
                ),
                EventParam("auth_type", authMode),
                EventParam("push_platform", pushType.platform),
                EventParam("has_notification_token", hasNotificationToken),
                EventParam("error", error)
            )
        )
    }

    companion object
}
