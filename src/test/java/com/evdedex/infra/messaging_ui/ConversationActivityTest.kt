package com.evdedex.infra.messaging_ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.callback.ErrorCallback
import app.chat.view.AgentBubbleViewHolder
import app.chat.view.AgentLinkPreviewViewHolder
import app.chat.view.BrandBubbleViewHolder
import app.chat.view.CobrowseInvitationViewHolder
import app.chat.view.ConsumerMessageViewHolder
import app.chat.view.ConversationSeparatorViewHolder
import app.chat.view.FileMessageViewHolder
import app.chat.view.FileMessageViewHolder2
import app.chat.view.FormMessageViewHolder
import app.chat.view.FormSubmissionViewHolder
import app.chat.view.StructuredContentViewHolder
import app.chat.view.SystemBubbleViewHolder
import app.chat.view.TimestampViewHolder
import app.chat.view.UnreadIndicatorViewHolder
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
import com.dalribex.wrapper.WebViewActivity
import messaging.ServiceHolder
import org.junit.After
import org.json.JSONArray
import org.json.JSONObject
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
import testing.await
import testing.emptyMessagingTables
import testing.logOut

/** The conversation screen as showConversation opens it, after the SDK is initialized against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConversationActivityTest {
    /**
     * Started fresh before each test and closed after it; tests read what it received and use it
     * to send agent events.
     */
    private lateinit var standIn: MessagingStandIn
    private lateinit var screen: ConversationActivity
    /**
     * The controller is kept so that tests can pause, stop and destroy the screen before showing
     * it again.
     */
    private lateinit var shown: org.robolectric.android.controller.ActivityController<ConversationActivity>

    /**
     * Runs every task queued on the main looper, where the screen's adapter and view updates land.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before fun openScreen() {
        standIn = MessagingStandIn(ACCOUNT).start(47443)
        initialize()
        showScreen()
        assertTrue(ConversationScreen.isActive)
        // Twenty-five rounds of idling and a 20 ms sleep give the background load about half a
        // second to post its results to the main thread.
        repeat(25) { idle(); Thread.sleep(20) } // the stored messages' first load
    }

    private fun initialize() {
        // done turns true on either outcome, so a failed initialization does not hang the wait;
        // the tests then show whether it worked.
        var done = false
        MessagingSdk.initialize(RuntimeEnvironment.getApplication(), InitProperties(ACCOUNT, "com.dalribex", null,
            object : ErrorCallback {
                override fun onComplete() { done = true }
                override fun onError(e: Exception) { done = true }
            }))
        await("initialize") { done }
    }

    /** Starts the screen from the intent showConversation starts (MessagingHelper.launchConversationWithAuth's). */
    private fun showScreen() {
        // A plain Activity serves only as the launching context whose next started intent is
        // captured.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Opened in AUTH mode with the JWT below; the same token is passed again whenever a test
        // reconnects.
        MessagingSdk.showConversation(host, AuthParams(AuthMode.AUTH).apply { authToken = JWT }, app.sdk.ConfigSource())
        // The intent showConversation started from the host builds the real screen, so the screen
        // receives its extras.
        shown = Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        screen = shown.get()
    }

    @After fun close() {
        logOut(RuntimeEnvironment.getApplication(), ACCOUNT)
        standIn.close()
        emptyMessagingTables(RuntimeEnvironment.getApplication())
    }

    /**
     * Every read measures and lays out the list at 1080 by 20000 pixels, so the few rows of these
     * tests all get bound holders that findViewHolderForAdapterPosition can return.
     */
    private val list get() = screen.findViewById<RecyclerView>(R.id.lpui_conversation_list).also { it.measure(exactly(1080), exactly(20000)); it.layout(0, 0, 1080, 20000) }

    /**
     * Consumer types are sent as "me" and all other types as "agent". The event id is "e" plus the
     * time, so the times within one list must differ to keep the ids apart. Every entry is in
     * dialog d1, RECEIVED, under the first ProtocolVersion, with sender name Ann.
     */
    private fun entry(type: MessageType, text: String, time: Long, file: FileMessage? = null) = CacheEntry(
        ChatMessage(if (MessageType.isConsumer(type)) "me" else "agent", text, time, "d1", "e$time", type, MessageStatus.RECEIVED, ProtocolVersion.values()[0]),
        "Ann", file)

    @Test fun eachMessageTypeIsShownByItsRow() {
        // Times 1 to 6 fix the order in which the rows must appear.
        screen.onInitialMessagesLoaded(arrayListOf(
            entry(MessageType.AGENT, "Hello", 1),
            entry(MessageType.CONSUMER, "Hi", 2),
            entry(MessageType.AGENT_URL, "see http://127.0.0.1:9/page", 3),
            entry(MessageType.AGENT_IMAGE, "", 4, FileMessage("/nonexistent/p.jpg", "jpg", null, "/s/p.jpg", 4)),
            entry(MessageType.AGENT_STRUCTURED_CONTENT, """{"type":"vertical","elements":[{"type":"text","text":"Card"},{"type":"button","title":"Yes","click":{"actions":[{"type":"publishText","text":"Yes"}]}}]}""", 5),
            entry(MessageType.AGENT_FORM, """{"formId":"f1","invitationId":"i1","title":"Card details"}""", 6)))
        idle()
        // Timestamp and unread rows are filtered out so that exactly one holder remains per
        // message, in the order of the list above.
        val holders = rows().filterNot { it is TimestampViewHolder || it is UnreadIndicatorViewHolder }
        assertEquals(listOf(AgentBubbleViewHolder::class, ConsumerMessageViewHolder::class, AgentLinkPreviewViewHolder::class,
            FileMessageViewHolder::class, StructuredContentViewHolder::class, FormMessageViewHolder::class), holders.map { it::class })
        assertEquals("Hello", (holders[0] as AgentBubbleViewHolder).messageText())
        assertEquals("Hi", (holders[1] as ConsumerMessageViewHolder).messageText())
        // The form row must show the title from the form's JSON rather than the raw text.
        assertEquals("Card details", holders[5].itemView.findViewById<android.widget.TextView>(R.id.lpui_message_text_title).text.toString())
    }

    /**
     * An EXACTLY spec, so the list takes the given size whatever its layout parameters ask for.
     */
    private fun exactly(size: Int) = android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY)

    private fun RecyclerView.ViewHolder.messageText() = itemView.findViewById<android.widget.TextView>(R.id.lpui_message_text).text.toString()

    @Test fun typingAndSendingShowsTheMessageAndAnEmptyInputSendsNothing() {
        val input = screen.findViewById<EditText>(R.id.lpui_enter_message_text)
        val send = screen.findViewById<Button>(R.id.lpui_enter_message_send)
        // Input of spaces only: after the sleep and idle, the store must hold no message, so blank
        // input sends nothing.
        input.setText("   ")
        send.performClick()
        Thread.sleep(300)
        idle()
        val mm = ServiceHolder.getInstance().service.formManager
        // Loads up to 50 stored messages of the account; a null result counts as zero.
        assertEquals(0, mm.loadMessages(app.conversation.MessageManager.QueryType.TargetId, ACCOUNT, 50, -1, -1)?.size ?: 0)

        await("connected") { ServiceHolder.getInstance().service.connectionManager.isConnected(ACCOUNT) }
        input.setText("Where is my order?")
        send.performClick()
        // Every adapter position is scanned, because the sent row need not be the last one when
        // timestamp or welcome rows follow it.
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
        // The stored text must be READ and carry the dialog id that the dialog manager holds now.
        await("read under the new dialog") {
            mm.loadMessages(app.conversation.MessageManager.QueryType.TargetId, ACCOUNT, 50, -1, -1)!!.any { it.message.text == "Where is my order?" &&
                it.message.status == MessageStatus.READ && it.message.dialogId == ServiceHolder.getInstance().service.dialogManager.getConfig()?.dialogId }
        }
    }

    /**
     * mapNotNull drops positions that have no bound holder, so the indexes in the checks refer to
     * bound rows only.
     */
    private fun rows() = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it) }

    @Test fun daysTheUnreadLineAndAResolvedConversationHaveTheirRows() {
        // One day in milliseconds; entries on days 10 and 12 give two date rows.
        val day = 86_400_000L
        // The CONTROLLER_SYSTEM entry with event id d1-rm becomes the "Conversation resolved"
        // separator. Only "Hello again" is an agent message still RECEIVED, so the unread line
        // counts 1.
        screen.onInitialMessagesLoaded(arrayListOf(entry(MessageType.CONSUMER, "Hi", 10 * day + 1000),
            CacheEntry(ChatMessage("", "AGENT", 10 * day + 2000, "d1", "d1-rm", MessageType.CONTROLLER_SYSTEM, MessageStatus.RECEIVED, ProtocolVersion.values()[0]), null, null),
            entry(MessageType.AGENT, "Hello again", 12 * day), entry(MessageType.AGENT, "Seen", 12 * day + 1).apply { message.status = MessageStatus.READ }))
        idle()
        val rows = rows()
        // The expected order is: day 10's timestamp, Hi, the separator, day 12's timestamp, the
        // unread line before the first unread agent row, and then both agent rows.
        assertEquals(listOf(TimestampViewHolder::class, ConsumerMessageViewHolder::class, ConversationSeparatorViewHolder::class,
            TimestampViewHolder::class, UnreadIndicatorViewHolder::class, AgentBubbleViewHolder::class, AgentBubbleViewHolder::class), rows.map { it::class })
        assertEquals("Conversation resolved", rows[2].messageText())
        assertEquals("1 unread message", rows[4].messageText())
        // Only the second timestamp's text is checked, and only for being non-empty, so the check
        // does not depend on the date format or time zone.
        assertTrue(rows[3].itemView.findViewById<android.widget.TextView>(R.id.lpui_message_timestamp).text.isNotEmpty())
    }

    /** Types and sends the text once connected; returns the consumer once the service has it. */
    private fun say(text: String): String {
        await("connected") { ServiceHolder.getInstance().service.connectionManager.isConnected(ACCOUNT) }
        screen.findViewById<EditText>(R.id.lpui_enter_message_text).setText(text)
        screen.findViewById<Button>(R.id.lpui_enter_message_send).performClick()
        // Any PublishEvent ends this wait, so only a test's first call to say really waits for its
        // own text.
        await("the message published") { standIn.received("PublishEvent").isNotEmpty() }
        return standIn.consumerOf(ServiceHolder.getInstance().service.accountResolver.getDeviceRecord(ACCOUNT)!!.accessToken!!)!!
    }

    /** Sends a text that opens a conversation, which the agent answers; returns the consumer id. */
    private fun converse(): String {
        val consumer = say("Hello")
        // The agent answers on the consumer that say returned, and the row check proves that the
        // screen received the answer.
        standIn.agentSend(consumer, "How can I help?")
        await("the agent row") { rows().any { it is AgentBubbleViewHolder && it.messageText() == "How can I help?" } }
        return consumer
    }

    @Test fun theAgentsAnswerFromTheServiceIsShownByAnAgentRow() {
        converse()
    }

    @Test fun theAgentsCloseShowsItsSeparatorAtOnceAndOnlyOnce() {
        // agentClose takes the consumer id that converse returns.
        standIn.agentClose(converse())
        await("the separator") { rows().any { it is ConversationSeparatorViewHolder } }
        // Reconnecting makes the service sync again; the sleep and idle after it give any second
        // separator time to appear before the count.
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = JWT })
        await("reconnected") { ServiceHolder.getInstance().service.connectionManager.isConnected(ACCOUNT) }
        Thread.sleep(500)
        idle()
        assertEquals(1, rows().count { it is ConversationSeparatorViewHolder })
        val mm = ServiceHolder.getInstance().service.formManager
        // The store must also hold exactly one event whose id ends in -rm, the suffix of the
        // resolve entry built in the test above.
        assertEquals(1, mm.loadMessages(app.conversation.MessageManager.QueryType.TargetId, ACCOUNT, 50, -1, -1)!!.count { it.message.eventId.endsWith("-rm") })
    }

    /** The space the typing indicator takes under the last row, once the list is drawn and laid out again. */
    private fun typingGap(): Int {
        // Drawing into a 1080 by 2000 bitmap runs the list's item decorations; the result is the
        // last row's bottom decoration height, which is 0 with no indicator.
        list.draw(Canvas(Bitmap.createBitmap(1080, 2000, Bitmap.Config.ARGB_8888)))
        val rv = list
        return rv.layoutManager!!.getBottomDecorationHeight(rv.layoutManager!!.findViewByPosition(rv.adapter!!.itemCount - 1)!!)
    }

    @Test fun theTypingIndicatorShowsWhileTheAgentTypes() {
        val consumer = converse()
        standIn.agentTyping(consumer, true)
        // Both waits poll a fresh draw, because the gap changes only after the list is drawn and
        // laid out again.
        await("the indicator shown") { typingGap() > 0 }
        standIn.agentTyping(consumer, false)
        await("the indicator hidden") { typingGap() == 0 }
    }

    /**
     * findViewsWithText matches the text inside the quick-reply bar without regard to case; the
     * result is the first match, or null when there is none.
     */
    private fun quickReply(title: String) = ArrayList<View>()
        .also { screen.findViewById<View>(R.id.lpui_quick_replies).findViewsWithText(it, title, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()

    /** The button's publishText goes through the structured-content callback. */
    @Test fun anAgentsQuickReplyIsShownAndItsTapSendsItWithItsMetadataAndClearsThem() {
        val consumer = converse()
        // The metadata must come back unchanged on the published reply; the two arrays are
        // compared by their JSON strings.
        val metadata = JSONArray().put(JSONObject().put("type", "ExternalId").put("id", "yes-1"))
        // One button titled Yes whose click publishes the text "yes" together with the metadata
        // above.
        standIn.agentSend(consumer, "Shall we go on?", quickReplies = JSONObject().put("type", "quickReplies").put("replies", JSONArray()
            .put(JSONObject().put("type", "button").put("title", "Yes").put("click", JSONObject().put("metadata", metadata)
                .put("actions", JSONArray().put(JSONObject().put("type", "publishText").put("text", "yes")))))))
        await("the quick reply shown") { quickReply("Yes") != null }
        quickReply("Yes")!!.performClick()
        await("the reply published with its metadata") {
            standIn.received("PublishEvent").any { it.getJSONObject("body").getJSONObject("event").optString("message") == "yes" &&
                it.getJSONObject("body").optJSONArray("metadata")?.toString() == metadata.toString() }
        }
        // After the tap the quick-reply bar must have no children left.
        assertEquals(0, screen.findViewById<ViewGroup>(R.id.lpui_quick_replies).childCount)
    }

    @Test fun aMaskedMessageIsFollowedByItsNotice() {
        // The notice must follow as a system row whose text is the masked-message string resource.
        say("My card is 4111111111111111")
        await("the notice") { rows().any { it is SystemBubbleViewHolder && it.messageText() == screen.getString(R.string.lp_system_message_real_time_masked) } }
    }


    private fun welcomes() = rows().count { it is BrandBubbleViewHolder }

    /**
     * Lists the dialogId of every stored message whose serverSequence is -4 or -5, one entry per
     * row, in cursor order.
     */
    private fun welcomeRows() = app.database.DbHelper.getInstance(screen).readableDatabase
        .rawQuery("SELECT dialogId FROM messages WHERE serverSequence IN (-4, -5)", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /** Closed before the first text and opened again, the screen shows the stored welcome again, once. */
    @Test fun aScreenOpenedAgainBeforeTheFirstTextShowsItsWelcome() {
        // The welcome must appear once in a fresh conversation before anything is typed.
        await("the welcome shown") { welcomes() == 1 }
        // Destroying the screen through the kept controller and showing it again must still give
        // exactly one brand row.
        shown.pause().stop().destroy()
        showScreen()
        await("the welcome shown again") { welcomes() == 1 }
    }

    /** Logged out, initialized and shown again (the page's path) once a welcomed conversation opened, the screen shows its welcome once. */
    @Test fun afterALogoutAndALoginTheWelcomeShowsOnce() {
        await("the welcome shown") { welcomes() == 1 }
        say("Hello")
        // After the first text, the stored rows must hold exactly one dialog id: the one the
        // dialog manager now uses.
        await("the welcome under the new dialog") { welcomeRows() == listOf(ServiceHolder.getInstance().service.dialogManager.getConfig()?.dialogId) }
        shown.pause().stop().destroy()
        logOut(RuntimeEnvironment.getApplication(), ACCOUNT)
        // Logging out, initializing and showing the screen again follows the page's own login
        // path.
        initialize()
        showScreen()
        // The screen stores a welcome of its own before the re-sync brings back the conversation's.
        await("the re-sync") { welcomeRows().let { it.isNotEmpty() && "KEY_WELCOME_DIALOG_ID" !in it } && welcomes() > 0 }
        // Another half second of looper turns gives a second welcome time to appear before the
        // count must be exactly 1.
        repeat(25) { idle(); Thread.sleep(20) }
        assertEquals(1, welcomes())
    }

    @Test fun aSecureFormOpensItsPageAndOnceDoneIsSubmitted() {
        // The third argument is the content type; the invitation names form card and title Card
        // details.
        standIn.agentSend(say("Hello"), """{"invitationId":"inv-1","formId":"card","title":"Card details"}""", "forms/secure-invitation")
        await("the invitation") { rows().any { it is FormMessageViewHolder && it.title == "Card details" } }
        rows().filterIsInstance<FormMessageViewHolder>().single().itemView.findViewById<Button>(R.id.lpui_message_form_btn).performClick()
        var page: Intent? = null
        await("the form page") {
            // Reading nextStartedActivityForResult takes the entry off Robolectric's list, so the
            // matching intent is kept in page when it is found.
            shadowOf(screen).nextStartedActivityForResult?.intent?.takeIf { it.component?.className == WebViewActivity::class.java.name }?.also { page = it } != null
        }
        assertEquals("https://${standIn.host}/forms/${standIn.formTokens.keys.single()}", page!!.getStringExtra("url"))
        // Even a RESULT_CANCELED return is expected to produce the submission row here.
        shadowOf(screen).receiveResult(page, Activity.RESULT_CANCELED, null)
        await("the submission row") { rows().any { it is FormSubmissionViewHolder && it.messageText() == "You submitted the form Card details" } }
    }

    @Test fun aCallOfferedIsShownAndDecliningItEndsTheCall() {
        // agentCall returns the dialog id of the call, and the EndCall request must carry that id.
        val call = standIn.agentCall(say("Hello"), video = true)
        await("the invitation") { rows().any { it is CobrowseInvitationViewHolder } }
        rows().filterIsInstance<CobrowseInvitationViewHolder>().single().itemView.findViewById<android.view.View>(R.id.btn_reject).performClick()
        await("the call ended") { standIn.received("EndCall").any { it.getJSONObject("body").getString("dialogId") == call } }
    }

    @Test fun aPickedImageGoesWithTheTypedCaptionAndATapDownloadsThenOpensAFile() {
        val consumer = say("Hello")
        val input = screen.findViewById<EditText>(R.id.lpui_enter_message_text)
        // Attaching waits until the new conversation is active.
        await("the conversation open") { ServiceHolder.getInstance().service.dialogManager.getConfig()?.isActive == true }
        val attach = screen.findViewById<Button>(R.id.lpui_attach_file)
        assertEquals(android.view.View.VISIBLE, attach.visibility)
        // The caption is typed before attaching, and the image is sent with it.
        input.setText("my receipt")
        attach.performClick()
        val photo = java.io.File(screen.cacheDir, "receipt.jpg").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Answers the picker's start-for-result with a file URI that points to a 40 by 30 JPEG
        // written into the cache directory.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
        await("the image row with its caption") { rows().any { it is FileMessageViewHolder2 && it.messageText() == "my receipt" } }
        await("the image published with its caption") {
            standIn.received("PublishEvent").map { it.getJSONObject("body").getJSONObject("event") }
                .any { it.optString("contentType") == "hosted/file" && org.json.JSONObject(it.getString("message")).getString("caption") == "my receipt" }
        }
        // The agent's file: a tap downloads it, the next one opens it.
        standIn.files["/storage/terms.pdf"] = "%PDF terms".toByteArray()
        standIn.agentSend(consumer, """{"caption":"our terms","relativePath":"/storage/terms.pdf","fileType":"PDF","preview":"data:image/jpeg;base64,AAAA"}""", "hosted/file")
        val agentFile = { rows().filterIsInstance<FileMessageViewHolder>().firstOrNull { it.messageText() == "our terms" } }
        // Before any tap the row has a preview URL but no local file.
        await("the agent's file row with its caption and file") { agentFile()?.bodyHolder?.previewUrl != null }
        agentFile()!!.imageView.performClick()
        await("downloaded") { agentFile()?.bodyHolder?.localUrl?.let { java.io.File(it).readText() } == "%PDF terms" }
        agentFile()!!.imageView.performClick()
        // The second tap must open the downloaded file with ACTION_VIEW through a content URI, not
        // a file URI.
        assertEquals(listOf(Intent.ACTION_VIEW, "content"), shadowOf(screen).nextStartedActivity.run { listOf(action, data?.scheme) })
    }

    @Test fun theAttachControlFollowsPhotoSharingAsTheOpenScreensConnectionFetchesIt() {
        await("connected") { ServiceHolder.getInstance().service.connectionManager.isConnected(ACCOUNT) }
        // The setting changes before the connection drops, so the reconnect made while the screen
        // stays open fetches the new value.
        standIn.photoSharing = false
        ServiceHolder.getInstance().service.disconnectBrand(ACCOUNT) // as a request that timed out drops it
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = JWT })
        await("the attach control hidden") { screen.findViewById<Button>(R.id.lpui_attach_file).visibility == View.GONE }
    }

    @Test fun hideConversationClosesTheShownScreen() {
        // hideConversation must finish the open screen without starting anything from the host.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MessagingSdk.hideConversation(host)
        idle()
        assertTrue(screen.isFinishing)
        assertEquals(null, shadowOf(host).nextStartedActivity)
    }

    companion object {
        const val ACCOUNT = "12345678"
        /** An unsigned token of the host's user. */
        const val JWT = "eyJhbGciOiJub25lIn0.eyJzdWIiOiJ1c2VyLTEifQ."
    }
}
