package messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.callback.ActionCallback
import app.callback.ErrorCallback
import app.conversation.CacheEntry
import app.conversation.ConfigRecord
import app.conversation2.TaskErrorListener
import app.messaging2.BaseRequest
import app.request.QueryMessagesRequest
import core.Callback2
import org.json.JSONObject
import app.conversation.ChatMessage.MessageStatus
import app.conversation.ChatMessage.MessageType
import app.conversation.MessageManager
import app.database.DbHelper
import app.messaging.ui.MessagingInitConfig
import app.messaging.ui.MessagingUiManager
import app.conversation.MessageManager.QueryType
import app.dialog.AcceptStatus
import app.model.ConversationState
import app.model.DialogType
import app.model.TtrType
import app.sdk.ConfigSource
import app.sdk.InitProperties
import auth.AuthMode
import auth.AuthParams
import core.CallListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import scheduler.TaskScheduler
import sdk.core.MessagingSdk
import sockets.SocketState
import stubs.messaging.MessagingStandIn
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import testing.await
import testing.emptyMessagingTables
import testing.logOut

/** Text conversations through the controller the SDK creates, against the messaging stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagingControllerTest {
    /**
     * Replaced in every connect(), so it always refers to the current test's server; reading it
     * before connect() throws.
     */
    private lateinit var standIn: MessagingStandIn
    /**
     * A getter, so each access reads the service that ServiceHolder holds at that moment instead
     * of a copy captured at construction.
     */
    private val controller get() = ServiceHolder.getInstance().service
    private val consumer get() = standIn.consumerOf(controller.accountResolver.getDeviceRecord(ACCOUNT)!!.accessToken!!)!!
    /** What reached the message listener the conversation screen registers. */
    private val shown = CopyOnWriteArrayList<CacheEntry>()
    /**
     * The SDK receives this wrapper instead of the bare application, so that resource lookups pass
     * through the overriding Resources below.
     */
    private val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        // Built once from the application's own assets, metrics and configuration, so any id not
        // found in settings resolves exactly as the app would resolve it.
        private val res = baseContext.resources.let { base ->
            object : Resources(base.assets, base.displayMetrics, base.configuration) {
                // The as? casts mean a value of the wrong kind stored under an id (an Int under a
                // bool id, for example) is ignored, and the real resource value is returned
                // instead.
                override fun getBoolean(id: Int) = settings[id] as? Boolean ?: super.getBoolean(id)
                override fun getInteger(id: Int) = settings[id] as? Int ?: super.getInteger(id)
            }
        }
        // Returning itself keeps the overridden resources in play for code that calls
        // getApplicationContext() on the context it was given.
        override fun getApplicationContext() = this
        override fun getResources() = res
    }

    @Before fun connect() {
        standIn = MessagingStandIn(ACCOUNT).start(47443)
        // Set only by onComplete; onError rethrows the exception instead of setting it, so await
        // keeps polling until it gives up.
        var done = false
        MessagingSdk.initialize(context, InitProperties(ACCOUNT, "com.dalribex", null,
            object : ErrorCallback {
                override fun onComplete() { done = true }
                override fun onError(e: Exception) = throw e
            }))
        await("initialize") { done }
        // The token is the unsigned one that jwt builds, with subject user-1.
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") })
        // The session counts as started only when the brand is connected and no longer connecting;
        // a null brand compares as not equal to true.
        await("session started") { controller.connectionManager.getBrand(ACCOUNT)?.run { isConnected && !isConnecting } == true }
        // What the conversation screen does: its view settings and its message listener.
        controller.setConversationView(ConfigSource())
        // A dynamic proxy implements every MessageListener method with one handler, so the test
        // sees whichever callback the controller uses. Single CacheEntry arguments and lists of
        // them are both flattened into shown.
        controller.formManager.setListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MessageManager.MessageListener::class.java)) { _, m, args ->
            args?.forEach { a -> if (a is CacheEntry) shown += a else if (a is List<*>) shown += a.filterIsInstance<CacheEntry>() }
            // Methods that return a primitive int get 0, because returning null there would fail
            // when it is unboxed. Every other method gets null.
            if (m.returnType == Int::class.javaPrimitiveType) 0 else null
        } as MessageManager.MessageListener, QueryType.TargetId, ACCOUNT)
    }

    @After fun stop() {
        try {
            logOut(context, ACCOUNT)
        } finally {
            standIn.close()
        }
        // settings lives in the companion object and outlives the test instance, so anything a
        // test turned on must be removed here or it would leak into the next test.
        settings.clear()
        emptyMessagingTables(RuntimeEnvironment.getApplication())
    }

    /**
     * Reads ACCOUNT's messages as the form manager loads them for the TargetId query and unwraps
     * each entry to its message.
     */
    private fun stored() = controller.formManager.loadMessages(QueryType.TargetId, ACCOUNT, -1, Long.MAX_VALUE, 0).map { it.message }

    private fun texts(type: MessageType) = stored().filter { it.type == type }.map { it.text }

    private fun published() = standIn.messagesOf(consumer).filter { it.getJSONObject("event").optString("type") == "ContentEvent" }
        .map { it.getJSONObject("event").getString("message") }

    private fun conversation() = controller.conversationsManager.getConversation(ACCOUNT)

    /** Sends two messages; the first opens the conversation. */
    private fun converse(vararg messages: String) {
        // Messages are sent one by one in argument order. The wait counts every content event this
        // consumer has published so far, not only the ones sent by this call.
        messages.forEach { controller.sendMessage(ACCOUNT, ACCOUNT, it, null) }
        await("published") { published().size >= messages.size }
    }

    @Test fun sentMessagesAreStoredAndFollowTheServersStatuses() {
        converse("hello", "are you there?")
        assertEquals(listOf("hello", "are you there?"), published())
        // Exactly 2 is expected, because in this test the only consumer messages are the two just
        // sent.
        await("accepted") { stored().count { it.type == MessageType.CONSUMER && it.status == MessageStatus.RECEIVED } == 2 }
        standIn.agentRead(consumer)
        await("read") { stored().count { it.type == MessageType.CONSUMER && it.status == MessageStatus.READ } == 2 }
        // Compared as a set, since the listener may deliver the same entry more than once as its
        // status changes.
        assertEquals(setOf("hello", "are you there?"), shown.filter { it.message.type == MessageType.CONSUMER }.map { it.message.text }.toSet())
    }

    /**
     * The refusal arrives through CallListener.onFailure. The following "hello" being the only
     * published text shows the empty message never went out.
     */
    @Test fun anEmptyMessageIsRefused() {
        var refused: Exception? = null
        controller.sendMessageAsync(ACCOUNT, ACCOUNT, "", null, object : CallListener {
            override fun onSuccess() {}
            override fun onFailure(e: Exception) { refused = e }
        })
        await("refused") { refused != null }
        converse("hello")
        assertEquals(listOf("hello"), published())
    }

    /**
     * All 16 digits become 16 asterisks in both the published text and the stored CONSUMER_MASKED
     * row, and exactly one SYSTEM_MASKED row is added alongside it.
     */
    @Test fun aCardNumberIsMaskedBeforeItIsStoredOrSent() {
        converse("hello", "my card is 4111111111111111")
        assertEquals("my card is ****************", published()[1])
        await("stored") { texts(MessageType.CONSUMER_MASKED).isNotEmpty() }
        assertEquals(listOf("my card is ****************"), texts(MessageType.CONSUMER_MASKED))
        assertEquals(1, texts(MessageType.SYSTEM_MASKED).size)
    }

    /**
     * The link message is stored as a CONSUMER_URL row whose text is JSON. Its preview fields sit
     * under message_with_url, and the test reads them back one key at a time.
     */
    @Test fun aLinkMessageCarriesItsPreviewAndAFailedMessageIsResent() {
        controller.sendMessageWithMetadata(ACCOUNT, ACCOUNT, "see https://example.org", "Example", "An example", "https://example.org",
            "https://example.org/page", "https://example.org/logo.png")
        await("link published") { published().isNotEmpty() }
        await("link stored") { texts(MessageType.CONSUMER_URL).isNotEmpty() }
        val preview = org.json.JSONObject(texts(MessageType.CONSUMER_URL)[0]).getJSONObject("message_with_url")
        assertEquals(listOf("Example", "An example", "https://example.org/logo.png", "see https://example.org", "https://example.org"),
            listOf("title", "description", "image_url", "original_message", "original_url_to_parse").map { preview.getString(it) })
        converse("second")
        await("second accepted") { stored().any { it.type == MessageType.CONSUMER && it.status == MessageStatus.RECEIVED } }
        // The link row is CONSUMER_URL, so the first CONSUMER row is "second". That is the message
        // forced into ERROR and resent.
        val failed = stored().first { it.type == MessageType.CONSUMER }
        controller.formManager.updateMessageStateByEventIdAsync(failed.eventId, MessageStatus.ERROR)
        await("failed") { stored().first { it.eventId == failed.eventId }.status == MessageStatus.ERROR }
        // resendMessageDefault is expected to answer -1 here. The resend itself shows up as a
        // third published content event carrying the same text.
        assertEquals(-1, controller.resendMessageDefault(failed.eventId, failed.dialogId, MessageType.CONSUMER, false))
        await("resent") { published().size == 3 }
        assertEquals("second", published()[2])
        // The same eventId returns to RECEIVED, so the resend reuses the failed row instead of
        // adding a new one.
        await("accepted again") { stored().first { it.eventId == failed.eventId }.status == MessageStatus.RECEIVED }
    }

    @Test fun theAgentsMessagesAndConversationChangesAreStoredAndShown() {
        converse("hello")
        // Two agent messages are sent back to back, and both are expected as AGENT rows and
        // through the listener.
        standIn.agentSend(consumer, "Hi, how can I help?")
        standIn.agentSend(consumer, "Are you there?")
        await("agent messages") { texts(MessageType.AGENT).size == 2 }
        assertEquals(setOf("Hi, how can I help?", "Are you there?"), texts(MessageType.AGENT).toSet())
        assertEquals(setOf("Hi, how can I help?", "Are you there?"), shown.filter { it.message.type == MessageType.AGENT }.map { it.message.text }.toSet())
        assertEquals("agent-1", controller.dialogManager.getConfig()!!.assignedAgentId)
    }

    @Test fun readReceiptsAndResponseTimeGoBothWays() {
        converse("hello")
        // agentSend returns the agent message's sequence, which the consumer's READ notification
        // below refers to.
        val sequence = standIn.agentSend(consumer, "Hi")
        await("agent message") { texts(MessageType.AGENT).isNotEmpty() }
        val dialog = controller.dialogManager.getConfig()!!
        controller.sendEventNotification(ACCOUNT, dialog.dialogId, conversation().id, sequence, AcceptStatus.READ, null)
        await("read by consumer") { standIn.openConversationOf(consumer)!!.getInt("unreadMsgCount") == 0 }
        // sendUrgentEvent and sendNormalEvent return null here. Their effect is seen only in the
        // conversation's ttrType switching to URGENT and then back to NORMAL.
        assertEquals(null, controller.sendUrgentEvent(ACCOUNT, ACCOUNT))
        await("urgent") { conversation().ttrType == TtrType.URGENT }
        assertEquals(null, controller.sendNormalEvent(ACCOUNT, ACCOUNT))
        await("normal") { conversation().ttrType == TtrType.NORMAL }
    }

    @Test fun closingByTheConsumerOrTheAgentAndClearingHistory() {
        converse("hello")
        // closeDialog answers null when the close is sent. The CLOSE state arrives asynchronously.
        assertEquals(null, controller.closeDialog(ACCOUNT))
        await("closed by consumer") { conversation().state == ConversationState.CLOSE }
        // Sending again after the consumer's close opens a conversation in the OPEN state. The
        // agent's close then ends that one as well.
        converse("hello", "again")
        await("reopened") { conversation().state == ConversationState.OPEN }
        standIn.agentClose(consumer)
        await("closed by agent") { conversation().state == ConversationState.CLOSE }
        // clearHistory returns true, and the stored rows for ACCOUNT then empty out.
        assertTrue(controller.clearHistory(ACCOUNT))
        await("history cleared") { stored().isEmpty() }
    }

    /** Cleared local data comes back from the stand-in on the next connection, through the dialog's event subscription. */
    @Test fun historyComesBackAfterTheLocalDataIsCleared() {
        converse("hello", "bye")
        standIn.agentSend(consumer, "Hi")
        standIn.agentClose(consumer)
        // The close's history fetch ends with its resolve row: cleared before that, the row would come after the clearing.
        await("closed") { conversation()?.state == ConversationState.CLOSE && texts(MessageType.AGENT).isNotEmpty() && shown.any { it.message.type == MessageType.CONTROLLER_SYSTEM } }
        // Waiting for the empty store, and then clearing shown, means that only rows replayed by
        // the next connection count below.
        controller.clearAllConversationData(ACCOUNT)
        await("cleared") { stored().isEmpty() }
        shown.clear()
        // The disconnect must finish before reconnect, so the history is fetched on a new session.
        controller.disconnectBrand(ACCOUNT)
        await("disconnected") { !controller.connectionManager.isConnected(ACCOUNT) }
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") })
        // Consumer texts are compared as a set, while the single agent text is compared as a list.
        await("history") { texts(MessageType.CONSUMER).toSet() == setOf("hello", "bye") && texts(MessageType.AGENT) == listOf("Hi") }
        await("shown") { shown.any { it.message.type == MessageType.AGENT && it.message.text == "Hi" } }
    }

    /** With offline messaging on, messages written while the connection is down wait in the offline dialog and go out once it opens. */
    @Test fun messagesWrittenOfflineAreSentWhenTheDialogOpens() {
        // Set after connect(); the overriding Resources answer it from the next lookup that reads
        // this id.
        settings[com.dalribex.R.bool.lp_is_offline_messaging_enabled] = true
        val connection = CopyOnWriteArrayList<Boolean>()
        // Records each connection-change broadcast's flag in order. A missing extra counts as
        // true.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { connection += intent.getBooleanExtra("LP_IS_CONNECTED_INTENT_BOOLEAN_EXTRA", true) }
        }, IntentFilter("LP_ON_CONNECTION_CHANGED_INTENT_ACTION"))
        controller.disconnectBrand(ACCOUNT)
        // Both the connection manager and the chat state must report offline; otherwise the sends
        // below could still go out live.
        await("disconnected") { !controller.connectionManager.isConnected(ACCOUNT) && !controller.chatStateManager.isOnline() }
        controller.sendMessage(ACCOUNT, ACCOUNT, "written offline", null)
        controller.sendMessage(ACCOUNT, ACCOUNT, "still offline", null)
        await("stored offline") { stored().count { it.status == MessageStatus.OFFLINE && it.dialogId == "OFFLINE_DIALOG" } == 2 }
        assertEquals(emptyList<String>(), published())
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") })
        await("published") { published().size == 2 }
        // After reconnecting, they go out in the order they were written.
        assertEquals(listOf("written offline", "still offline"), published())
        await("accepted") { stored().count { it.type == MessageType.CONSUMER && it.status == MessageStatus.RECEIVED } == 2 }
        assertEquals(standIn.openConversationOf(consumer)!!.getString("conversationId"), conversation().id)
        // The host heard the connection go and come back.
        await("connection broadcasts") { connection.indexOf(false).let { it >= 0 && connection.lastIndexOf(true) > it } }
    }

    /** With the offline welcome on, the welcome is stored in the dialog but not sent, and texts written later go out as usual. */
    @Test fun theOfflineWelcomeIsNotAMessageToSend() {
        settings[com.dalribex.R.bool.lp_is_offline_messaging_enabled] = true
        settings[com.dalribex.R.bool.lp_is_offline_welcome_message_enabled] = true
        controller.disconnectBrand(ACCOUNT)
        await("disconnected") { !controller.connectionManager.isConnected(ACCOUNT) && !controller.chatStateManager.isOnline() }
        controller.sendMessage(ACCOUNT, ACCOUNT, "written offline", null)
        await("stored offline") { stored().any { it.dialogId == "OFFLINE_DIALOG" } }
        reconnect()
        // The welcome row appears as a BRAND message under the dialog that is current once the
        // session is back.
        await("welcome stored") { stored().any { it.type == MessageType.BRAND && it.dialogId == controller.dialogManager.getConfig()?.dialogId } }
        controller.sendMessage(ACCOUNT, ACCOUNT, "written later", null)
        // An exact list, so the welcome text must not be among the published texts, and the
        // offline text must still come before the later one.
        await("published") { published() == listOf("written offline", "written later") }
        await("both accepted") { stored().count { it.type == MessageType.CONSUMER && it.status == MessageStatus.RECEIVED } == 2 }
    }

    /** Behaviour 0 (the app's setting) for a post-survey dialog: what was written offline goes into the open survey as it is. */
    @Test fun messagesWrittenOfflineDuringASurveyGoIntoIt() {
        writeOfflineDuringASurvey(0)
        reconnect()
        await("published") { published().size == 2 }
        assertEquals(listOf("hello", "written offline"), published())
        val survey = controller.dialogManager.getConfig()!!
        assertEquals(DialogType.POST_SURVEY, survey.dialogType)
        // The last content event carries the survey dialog's id, so the offline text went into the
        // open survey.
        assertEquals(survey.dialogId, standIn.messagesOf(consumer).last { it.getJSONObject("event").optString("type") == "ContentEvent" }.getString("dialogId"))
    }

    /** Behaviour 1 for a post-survey dialog: what was written offline while the survey is open is dropped, not sent. */
    @Test fun messagesWrittenOfflineDuringASurveyAreDropped() {
        writeOfflineDuringASurvey(1)
        // The eventId is captured before reconnecting, because after the drop its row no longer
        // exists to be found.
        val written = stored().first { it.text == "written offline" }.eventId
        reconnect()
        await("session up") { controller.chatStateManager.isOnline() }
        val db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).readableDatabase
        // Counted straight from the messages table, because the row must be deleted, not just
        // hidden from loadMessages.
        await("dropped") { android.database.DatabaseUtils.queryNumEntries(db, "messages", "eventId = ?", arrayOf(written)) == 0L }
        assertEquals(setOf("hello"), texts(MessageType.CONSUMER).toSet())
        assertEquals(listOf("hello"), published())
        // The survey dialog stays current; only the offline text is dropped.
        assertEquals(DialogType.POST_SURVEY, controller.dialogManager.getConfig()!!.dialogType)
    }

    /** Behaviour 2: the open survey is closed, and what was written offline goes out in a new conversation. */
    @Test fun messagesWrittenOfflineDuringASurveyAreSentAfterItCloses() {
        val surveyed = writeOfflineDuringASurvey(2)
        reconnect()
        await("published") { published().size == 2 }
        assertEquals(listOf("hello", "written offline"), published())
        val opened = standIn.openConversationOf(consumer)!!.getString("conversationId")
        assertTrue(opened != surveyed)
        await("in the new conversation") { conversation().id == opened && stored().any { it.text == "written offline" && it.status == MessageStatus.RECEIVED } }
    }

    /** The agent opens a survey in the consumer's conversation (live), then a message is written offline; returns the conversation's id. */
    private fun writeOfflineDuringASurvey(behaviour: Int): String {
        // Both settings are set before the first message, so the controller sees them throughout
        // the survey and the reconnect.
        settings[com.dalribex.R.bool.lp_is_offline_messaging_enabled] = true
        settings[com.dalribex.R.integer.lp_offline_messages_for_pcs_behavior] = behaviour
        converse("hello")
        // The subscription must be in place before the survey opens, or the client would not hear
        // of the survey while live.
        await("subscribed") { standIn.received("ms.SubscribeMessagingEvents").isNotEmpty() }
        standIn.openSurvey(consumer)
        await("survey active") { controller.dialogManager.getConfig()?.dialogType == DialogType.POST_SURVEY }
        // Captured before the disconnect, because behaviour 2 later replaces the current
        // conversation.
        val surveyed = conversation().id
        controller.disconnectBrand(ACCOUNT)
        await("disconnected") { !controller.connectionManager.isConnected(ACCOUNT) && !controller.chatStateManager.isOnline() }
        controller.sendMessage(ACCOUNT, ACCOUNT, "written offline", null)
        await("stored") { stored().any { it.text == "written offline" } }
        return surveyed
    }

    /** A text written while the socket is down stays pending until the session is up again, and then goes out. */
    @Test fun aTextWrittenWhileTheSocketIsDownIsSentOnReconnect() {
        converse("hello")
        controller.disconnectBrand(ACCOUNT)
        await("disconnected") { !controller.connectionManager.isConnected(ACCOUNT) && !controller.chatStateManager.isOnline() }
        controller.sendMessage(ACCOUNT, ACCOUNT, "while down", null)
        // Unlike the offline-messaging tests, offline messaging is not turned on here, and the
        // text is stored as PENDING instead.
        await("pending") { stored().any { it.text == "while down" && it.status == MessageStatus.PENDING } }
        reconnect()
        await("accepted") { stored().any { it.text == "while down" && it.status == MessageStatus.RECEIVED } }
        // A list, so "while down" goes out after "hello" and only once.
        assertEquals(listOf("hello", "while down"), published())
    }

    /** Requests that can't be served still answer: a history query without a history host, messages for a dialog nowhere stored, a request over a closed socket. */
    @Test fun requestsThatCannotBeServedStillAnswer() {
        // Callbacks may append from other threads, so a CopyOnWriteArrayList is used; the final
        // comparison is a set, so arrival order does not matter.
        val failed = CopyOnWriteArrayList<String>()
        // No such account is known, so the history query's TaskErrorListener.onFailure is expected
        // to run.
        QueryMessagesRequest(controller, "no-such-account", "c1", "d1", false).apply {
            setResponseCallback(object : TaskErrorListener {
                override fun onSuccess() {}
                override fun onFailure(errorCode: ServiceOperation, exception: Throwable) { failed += "history" }
            })
        }.execute()
        // No such dialog is stored, and onError is expected to run instead of the result being
        // left unanswered.
        controller.dialogManager.onMessagesQueried("no-such-dialog", ArrayList(), false, false, object : Callback2<ConfigRecord, Exception> {
            override fun onSuccess(value: ConfigRecord?) {}
            override fun onError(error: Exception) { failed += "dialog" }
        })
        // The URL is read while the brand still has one, because the request below is aimed at the
        // socket that closeSocket() shuts.
        val url = controller.accountResolver.getSocketUrl(ACCOUNT)
        closeSocket()
        // A minimal request sent over the closed socket, which is expected to answer through
        // onError.
        TaskScheduler.getInstance().send(object : BaseRequest() {
            init { socketUrl = url }
            override fun getEventName() = "GetClock"
            override fun populateBody(obj: JSONObject) {}
            override fun onError(e: Exception) { failed += "socket" }
        })
        await("answered") { failed.toSet() == setOf("history", "dialog", "socket") }
    }

    /** A server minimum version naming fewer parts than the SDK's own (5.22 against 5.22.0) is met: the session comes up. */
    @Test fun aMinimumVersionWithFewerPartsIsMet() {
        closeSocket()
        // substringBeforeLast('.') drops the SDK version's last dot-separated part, so the minimum
        // has one part fewer than the SDK's own version.
        standIn.minSdkVersion = MessagingSdk.getVersionName().substringBeforeLast('.')
        reconnect()
        await("session started") { controller.connectionManager.getBrand(ACCOUNT)?.run { isConnected && !isConnecting } == true }
    }

    /** A session start that fails once the socket is open is tried again on a new socket: the session comes up. */
    @Test fun aFailedSessionStartIsTriedAgain() {
        closeSocket()
        // A baseline, because connect() already sent GetClock requests.
        val clocks = standIn.received("GetClock").size
        // The next GetClock fails once. Exactly two further GetClock requests are then expected:
        // the failing one and a successful retry.
        standIn.failingClocks = 1
        // What the conversation screen does when it comes to the foreground.
        controller.onMoveToForeground(ACCOUNT, AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") }, ConfigSource())
        await("session started again") { standIn.received("GetClock").size - clocks == 2 && controller.connectionManager.getBrand(ACCOUNT)?.run { isConnected && !isConnecting } == true }
    }

    /** Reconnecting as another user swaps the consumer (the conversation steps up to it); its session comes up at the first try (one domain lookup). */
    @Test fun reconnectingAsAnotherUserConnectsAtTheFirstTry() {
        converse("hello")
        val first = consumer
        closeSocket()
        val lookups = standIn.lookups.size
        reconnect("user-2")
        // The device record's token must now map to a consumer other than the first one, and the
        // session must be fully up.
        await("connected as user-2") { controller.accountResolver.getDeviceRecord(ACCOUNT)?.accessToken?.let { standIn.consumerOf(it) }.let { it != null && it != first } && controller.connectionManager.getBrand(ACCOUNT)?.run { isConnected && !isConnecting } == true }
        assertEquals(1, standIn.lookups.size - lookups)
    }

    /** A logout asking to clear the local data (what MessagingSdk.logout runs, with clearLocalData) deletes the brand's conversations. */
    @Test fun aLogoutClearingLocalDataDeletesTheConversations() {
        converse("hello")
        await("accepted") { stored().any { it.status == MessageStatus.RECEIVED } }
        // The init runs on a brand with stored rows, and the test waits for every conversation,
        // dialog and message row to be gone.
        MessagingUiManager.getInstance().initWithConfig(context, MessagingInitConfig(InitProperties(ACCOUNT, "com.dalribex", null),
            MessagingSdk.getVersionName(), null), true, null, object : ActionCallback {
            override fun onSuccess() {}
            override fun onFailure(e: Exception) {}
        })
        val db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).readableDatabase
        // queryNumEntries with no selection counts the whole table. conversation() returning null
        // confirms the in-memory state is gone too.
        await("cleared") { listOf("conversations", "dialogs", "messages").all { android.database.DatabaseUtils.queryNumEntries(db, it) == 0L } && conversation() == null }
    }

    /** Disconnects the brand and waits until its socket is closed. */
    private fun closeSocket() {
        controller.disconnectBrand(ACCOUNT)
        // Waits on the scheduler's socket state for ACCOUNT's URL, not just on the brand flags, so
        // a following reconnect must open a new socket.
        await("socket closed") { TaskScheduler.getInstance().getSocketState(controller.accountResolver.getSocketUrl(ACCOUNT)) == SocketState.CLOSED }
    }

    private fun reconnect(user: String = "user-1") = MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt(user) })

    /**
     * Builds an unsigned token: a header naming the none algorithm, a payload with only the
     * subject, both base64url-encoded without padding and joined by dots, with an empty signature
     * after the last dot.
     */
    private fun jwt(subject: String): String {
        val enc = java.util.Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("""{"alg":"none"}""".toByteArray()) + "." +
            enc.encodeToString("""{"sub":"$subject"}""".toByteArray()) + "."
    }

    companion object {
        /**
         * The brand id used both as the account and as the conversation target in every controller
         * call.
         */
        const val ACCOUNT = "12345678"
        /** Engine settings (resource values Config reads) a test turns on; the others keep the app's values. Kept here: the engine may hold an earlier test's context. */
        val settings = HashMap<Int, Any>()
    }
}
