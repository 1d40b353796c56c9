package com.evdedex.infra.messaging_ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.callback.ErrorCallback
import app.chat.view.AgentBubbleViewHolder
import app.chat.view.AgentLinkPreviewViewHolder
import app.chat.view.ConsumerMessageViewHolder
import app.chat.view.FileMessageViewHolder
import app.chat.view.FormMessageViewHolder
import app.chat.view.StructuredContentViewHolder
import app.content.ProtocolVersion
import app.conversation.CacheEntry
import app.conversation.ChatMessage
import app.conversation.ChatMessage.MessageStatus
import app.conversation.ChatMessage.MessageType
import app.conversation.FileMessage
import app.sdk.InitProperties
import app.ui.ConversationScreen
import auth.AuthMode
import auth.AuthParams
import com.dalribex.R
import messaging.ServiceHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.core.MessagingSdk
import stubs.messaging.MessagingStandIn

/** The conversation screen as showConversation opens it, after the SDK is initialized against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConversationActivityTest {
    private lateinit var standIn: MessagingStandIn
    private lateinit var screen: ConversationActivity
    private lateinit var shown: org.robolectric.android.controller.ActivityController<ConversationActivity>

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(20)
        }
    }

    @Before fun openScreen() {
        standIn = MessagingStandIn(ACCOUNT).start(47443)
        var done = false
        MessagingSdk.initialize(RuntimeEnvironment.getApplication(), InitProperties(ACCOUNT, "com.dalribex", null,
            object : ErrorCallback {
                override fun onComplete() { done = true }
                override fun onError(e: Exception) { done = true }
            }))
        await("initialize") { done }
        // The intent MessagingHelper.launchConversationWithAuth starts.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MessagingSdk.showConversation(host, AuthParams(AuthMode.AUTH).apply { authToken = JWT }, app.sdk.ConfigSource())
        val started: Intent = shadowOf(host).nextStartedActivity
        shown = Robolectric.buildActivity(ConversationActivity::class.java, started).setup()
        screen = shown.get()
        assertTrue(ConversationScreen.isActive)
        repeat(25) { idle(); Thread.sleep(20) } // the stored messages' first load
    }

    @After fun close() {
        var out = false
        MessagingSdk.logout(RuntimeEnvironment.getApplication(), ACCOUNT, "com.dalribex", object : logout.BaseDialogFragment {
            override fun onSuccess() { out = true }
            override fun onFailure() { out = true }
        })
        await("logout") { out }
        standIn.close()
        // The database helper outlives the test's application: the next test starts with empty tables.
        app.database.DbHelper.getInstance(RuntimeEnvironment.getApplication()).writableDatabase.run {
            listOf("conversations", "dialogs", "messages", "users", "files").forEach { delete(it, null, null) }
        }
    }

    private val list get() = screen.findViewById<RecyclerView>(R.id.lpui_conversation_list).also { it.measure(exactly(1080), exactly(20000)); it.layout(0, 0, 1080, 20000) }

    private fun entry(type: MessageType, text: String, time: Long, file: FileMessage? = null) = CacheEntry(
        ChatMessage(if (MessageType.isConsumer(type)) "me" else "agent", text, time, "d1", "e$time", type, MessageStatus.RECEIVED, ProtocolVersion.values()[0]),
        "Ann", file)

    @Test fun eachMessageTypeIsShownByItsRow() {
        screen.onInitialMessagesLoaded(arrayListOf(
            entry(MessageType.AGENT, "Hello", 1),
            entry(MessageType.CONSUMER, "Hi", 2),
            entry(MessageType.AGENT_URL, "see http://127.0.0.1:9/page", 3),
            entry(MessageType.AGENT_IMAGE, "", 4, FileMessage("/nonexistent/p.jpg", "jpg", null, "/s/p.jpg", 4)),
            entry(MessageType.AGENT_STRUCTURED_CONTENT, """{"type":"vertical","elements":[{"type":"text","text":"Card"},{"type":"button","title":"Yes","click":{"actions":[{"type":"publishText","text":"Yes"}]}}]}""", 5),
            entry(MessageType.AGENT_FORM, """{"formId":"f1","invitationId":"i1","title":"Card details"}""", 6)))
        idle()
        val rv = list
        assertEquals(6, rv.adapter!!.itemCount)
        val holders = (0 until 6).map { rv.findViewHolderForAdapterPosition(it)!! }
        assertEquals(listOf(AgentBubbleViewHolder::class, ConsumerMessageViewHolder::class, AgentLinkPreviewViewHolder::class,
            FileMessageViewHolder::class, StructuredContentViewHolder::class, FormMessageViewHolder::class), holders.map { it::class })
        assertEquals("Hello", (holders[0] as AgentBubbleViewHolder).messageText())
        assertEquals("Hi", (holders[1] as ConsumerMessageViewHolder).messageText())
        assertEquals("Card details", holders[5].itemView.findViewById<android.widget.TextView>(R.id.lpui_message_text_title).text.toString())
    }

    private fun exactly(size: Int) = android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY)

    private fun RecyclerView.ViewHolder.messageText() = itemView.findViewById<android.widget.TextView>(R.id.lpui_message_text).text.toString()

    @Test fun typingAndSendingShowsTheMessageAndAnEmptyInputSendsNothing() {
        val input = screen.findViewById<EditText>(R.id.lpui_enter_message_text)
        val send = screen.findViewById<Button>(R.id.lpui_enter_message_send)
        input.setText("   ")
        send.performClick()
        Thread.sleep(300)
        idle()
        val mm = ServiceHolder.getInstance().service.formManager
        assertEquals(0, mm.loadMessages(app.conversation.MessageManager.QueryType.TargetId, ACCOUNT, 50, -1, -1)?.size ?: 0)

        await("connected") { ServiceHolder.getInstance().service.connectionManager.isConnected(ACCOUNT) }
        input.setText("Where is my order?")
        send.performClick()
        await("the sent message shown") {
            (0 until (list.adapter?.itemCount ?: 0)).any {
                (list.findViewHolderForAdapterPosition(it) as? ConsumerMessageViewHolder)?.messageText() == "Where is my order?"
            }
        }
        await("the message published") {
            standIn.received("PublishEvent").any { it.getJSONObject("body").getJSONObject("event").optString("message") == "Where is my order?" }
        }
        // The first text of the new conversation ends under its dialog: accepted, then read.
        standIn.agentRead(standIn.consumerOf(ServiceHolder.getInstance().service.accountResolver.getDeviceRecord(ACCOUNT)!!.accessToken!!)!!)
        await("read under the new dialog") {
            mm.loadMessages(app.conversation.MessageManager.QueryType.TargetId, ACCOUNT, 50, -1, -1)!!.any { it.message.text == "Where is my order?" &&
                it.message.status == MessageStatus.READ && it.message.dialogId == ServiceHolder.getInstance().service.dialogManager.getConfig()?.dialogId }
        }
    }

    private fun rows() = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it) }

    @Test fun theAgentsAnswerFromTheServiceIsShownByAnAgentRow() {
        await("connected") { ServiceHolder.getInstance().service.connectionManager.isConnected(ACCOUNT) }
        screen.findViewById<EditText>(R.id.lpui_enter_message_text).setText("Hello")
        screen.findViewById<Button>(R.id.lpui_enter_message_send).performClick()
        await("the message published") { standIn.received("PublishEvent").isNotEmpty() }
        val token = ServiceHolder.getInstance().service.accountResolver.getDeviceRecord(ACCOUNT)!!.accessToken!!
        standIn.agentSend(standIn.consumerOf(token)!!, "How can I help?")
        await("the agent row") { rows().any { it is AgentBubbleViewHolder && it.messageText() == "How can I help?" } }
    }

    @Test fun hideConversationAsksThePausedScreenToResumeOrStartsItAgain() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        shown.pause()
        MessagingSdk.hideConversation(host)
        assertTrue(ConversationScreen.isResumeRequested)
        assertEquals(null, shadowOf(host).nextStartedActivity)
        shown.resume()
        assertEquals(false, ConversationScreen.isResumeRequested)
        shown.pause().stop().destroy()
        MessagingSdk.hideConversation(host)
        val started = shadowOf(host).nextStartedActivity
        assertEquals(17771, started.getIntExtra("conversation action", 0))
        val again = Robolectric.buildActivity(ConversationActivity::class.java, started).setup().get()
        assertEquals(false, again.isFinishing)
        assertTrue(ConversationScreen.isActive)
    }

    companion object {
        const val ACCOUNT = "12345678"
        /** An unsigned token of the host's user. */
        const val JWT = "eyJhbGciOiJub25lIn0.eyJzdWIiOiJ1c2VyLTEifQ."
    }
}
