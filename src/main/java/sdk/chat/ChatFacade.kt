/*
 * Forwards chat SDK calls to the matching ApiMonitor.Calls entries through one shared instance,
 * reached by ChatFacade.instance. Most methods pass their arguments straight through, turning
 * AuthParams into auth data with toAuthData and numeric event types into EventType with
 * EventType.from. startCall and resumeFromActivity first pull their values from a pending
 * engagement or an activity's intent. The class keeps no state, so calls may come in any order.
 */
package sdk.chat

import android.app.Activity
import android.content.Context
import app.content.EventType
import auth.AuthParams
import push.ChatMessage
import monitoring.ApiMonitor
import monitoring.SdkVersion
import push.ParticipantInfo
import app.sdk.PusherMode

internal open class ChatFacade private constructor() {

    open fun registerDevice(pushNotificationToken: String?, pusherChannelName: String?) =
        ApiMonitor.Calls.registerDevice(pushNotificationToken, pusherChannelName)

    open fun updateSession(version: SdkVersion, visitorId: String?, authParams: AuthParams?, sessionId: String?) =
        ApiMonitor.Calls.updateSession(version, visitorId, authParams?.toAuthData(), sessionId)

    open fun reportEvent(version: SdkVersion, type: Long, destination: String?) =
        ApiMonitor.Calls.reportEvent(version, EventType.from(type), destination)

    open fun sendPushToken(
        version: SdkVersion, brandId: String, pushType: ParticipantInfo,
        authParams: AuthParams?, ttr: Boolean, location: String?
    ) = ApiMonitor.Calls.sendPushToken(version, brandId, pushType, authParams?.toAuthData(), ttr, location)

    open fun startCall(
        version: SdkVersion, activity: Context?, dialogId: String?, remoteConfigIsChanged: Boolean,
        pendingEngagement: ChatMessage?, location: String?
    ) {
        // With a null pendingEngagement, authKey is null and ttr and hasAuthParams are false, but
        // the call is still reported.
        val authKey = pendingEngagement?.authKey
        val appContext = activity?.applicationContext
        val ttr = pendingEngagement?.ttrConfig?.isEnabled ?: false
        // Only whether auth params exist is reported, not the params themselves.
        val hasAuthParams = pendingEngagement?.authParams != null
        ApiMonitor.Calls.startCall(version, appContext, dialogId, remoteConfigIsChanged, ttr, authKey, location, hasAuthParams)
    }

    open fun sendNotification(
        version: SdkVersion, campaignInfo: String?, type: Long, addContextOnRequest: Boolean,
        sendAsNewSession: Boolean, context: PusherMode?, location: String?
    ) = ApiMonitor.Calls.sendNotification(version, campaignInfo, EventType.from(type), addContextOnRequest, sendAsNewSession, context, location)

    open fun resumeFromActivity(version: SdkVersion, activity: Activity?, location: String?) {
        val intent = activity?.intent
        // Auth params come from the intent extra "auth_key" and the session id from "brand_id";
        // each is null when the activity, its intent or the extra is missing.
        val authParams = intent?.getParcelableExtra<AuthParams>("auth_key")
        val sessionId = intent?.getStringExtra("brand_id")
        ApiMonitor.Calls.resumeFromActivity(version, authParams?.toAuthData(), sessionId, location)
    }

    open fun initSession(
        version: SdkVersion,
        authParams: AuthParams?,
        createsNewSession: Boolean,
        forceRegister: Boolean,
        location: String?
    ) = ApiMonitor.Calls.initSession(version, authParams?.toAuthData(), createsNewSession, forceRegister, location)

    companion object {
        // The instance is built on the first read of instance, through the lazy delegate and
        // Holder, and the same object is returned afterwards.
        val instance: ChatFacade by lazy { Holder.INSTANCE }
    }

    // Holds the single instance handed out by the lazy accessor
    private object Holder {
        val INSTANCE = ChatFacade()
    }
}
