/*
 * Runs the messaging controller end to end under Robolectric against a local messaging server:
 * photo, voice and document uploads, downloads, resending a failed upload, secure forms, agent
 * profiles, the call screen, and moving a conversation to a new consumer. connect initializes the
 * SDK, reconnects with an unsigned token for user-1, waits for the brand's session, sends hello,
 * and waits until the text is published and the dialog is active, so every test starts with an
 * open conversation. Tests act through the controller from ServiceHolder and check both sides:
 * local rows through stored() and what the server recorded for the consumer. stop closes the
 * server even when logout throws.
 */
package messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.callback.ErrorCallback
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.conversation.CacheEntry
import app.conversation2.TaskErrorListener
import app.conversation2.UpdateConversationFieldTask
import app.conversation.ChatMessage.MessageStatus
import app.conversation.ChatMessage.MessageType
import app.conversation.MessageManager.QueryType
import app.model.ConversationState
import app.request.AgentProfileRequest
import app.sdk.ConfigSource
import app.sdk.InitProperties
import auth.AuthMode
import auth.AuthParams
import com.evdedex.infra.messaging_ui.activity.CobrowseActivity
import com.evdedex.infra.messaging_ui.activity.CobrowseActivity.Companion.createIntent
import conversation.AgentProfile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.core.MessagingSdk
import stubs.messaging.MessagingStandIn
import upload.FileType
import java.io.File
import testing.await
import testing.emptyMessagingTables
import testing.logOut

/** Files, voice, secure forms, agent profiles and calls through the controller, against the messaging stand-in. */
@RunWith(RobolectricTestRunner::class)
class FilesAndFormsTest {
    private lateinit var standIn: MessagingStandIn
    /**
     * A getter, so each use reads the service currently held by ServiceHolder.
     */
    private val controller get() = ServiceHolder.getInstance().service
    /**
     * The server's consumer for the access token stored for the account; each !! throws when the
     * device record, the token or a matching consumer is absent.
     */
    private val consumer get() = standIn.consumerOf(controller.accountResolver.getDeviceRecord(ACCOUNT)!!.accessToken!!)!!
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun connect() {
        standIn = MessagingStandIn(ACCOUNT).start(47443)
        var done = false
        MessagingSdk.initialize(app, InitProperties(ACCOUNT, "com.dalribex", null, object : ErrorCallback {
            override fun onComplete() { done = true }
            // An initialize error is thrown out of the callback instead of being counted as done.
            override fun onError(e: Exception) = throw e
        }))
        await("initialize") { done }
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") })
        // Connected and no longer connecting; a missing brand counts as not yet.
        await("session started") { controller.connectionManager.getBrand(ACCOUNT)?.run { isConnected && !isConnecting } == true }
        controller.setConversationView(ConfigSource())
        // The first message opens the conversation; the wait below needs both the published
        // text/plain event and an active dialog, which later tests rely on for the dialog and
        // conversation ids.
        controller.sendMessage(ACCOUNT, ACCOUNT, "hello", null)
        await("conversation open") { published("text/plain").isNotEmpty() && controller.dialogManager.getConfig()?.isActive == true }
    }

    @After fun stop() {
        try {
            logOut(app, ACCOUNT)
        } finally {
            standIn.close()
        }
        emptyMessagingTables(app)
    }

    /** The agent the SDK's store for the host last kept (AppSettings' in-memory delegate). */
    private fun handedOver(): AgentProfile? = AppSettings::class.java.getDeclaredField("delegate").apply { isAccessible = true }
        .get(controller.agentProfileSender).let { store -> store.javaClass.getDeclaredField("user").apply { isAccessible = true }.get(store) as AgentProfile? }

    /**
     * All of the account's stored rows, queried afresh on each call so await sees new and changed
     * rows.
     */
    private fun stored() = controller.formManager.loadMessages(QueryType.TargetId, ACCOUNT, -1, Long.MAX_VALUE, 0)

    /** The consumer's content events of one content type, as published. */
    private fun published(contentType: String) = standIn.messagesOf(consumer).map { it.getJSONObject("event") }
        .filter { it.optString("type") == "ContentEvent" && it.optString("contentType") == contentType }

    /** A JPEG the camera could have taken: landscape pixels, EXIF saying to turn them upright. */
    private fun photo(): File = File(app.cacheDir, "photo.jpg").apply {
        // 400 by 300 landscape pixels, written as JPEG at quality 90.
        outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF orientation 6 tells viewers to rotate the pixels 90 degrees clockwise, so the
        // upright image is 300 wide and 400 high.
        androidx.exifinterface.media.ExifInterface(path).apply { setAttribute("Orientation", "6"); saveAttributes() }
    }

    /** Sends the photo and waits until the service accepted it; returns its stored row. */
    private fun sendPhoto(): CacheEntry {
        controller.startUploadPhoto(FileType.JPG, ACCOUNT, ACCOUNT, Uri.fromFile(photo()).toString(), "my photo", false)
        // Polls until the image row reaches RECEIVED.
        await("image accepted") { stored().any { it.message.type == MessageType.CONSUMER_IMAGE && it.message.status == MessageStatus.RECEIVED } }
        // The first image row is the one just sent, since stop empties the tables after each test.
        return stored().first { it.message.type == MessageType.CONSUMER_IMAGE }
    }

    @Test fun anImageIsTurnedUprightUploadedAndPublished() {
        val row = sendPhoto()
        // single() requires exactly one hosted/file event; its message is itself JSON holding
        // caption, fileType and the relativePath the server stored the file under.
        val file = JSONObject(published("hosted/file").single().getString("message"))
        assertEquals(listOf("my photo", "JPG"), listOf(file.getString("caption"), file.getString("fileType")))
        val sent = standIn.files.getValue(file.getString("relativePath")).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // 300 wide and 400 high: the upload was rotated by the EXIF tag rather than sent as taken.
        assertEquals(listOf(300, 400), listOf(sent.width, sent.height))
        // The stored row records the same server path the event published.
        assertEquals(file.getString("relativePath"), row.fileMessage.swiftPath)
    }

    @Test fun aVoiceMessageIsUploadedAndPublished() {
        // 4000 bytes of a repeating pattern, since toByte wraps past 127, so the upload can be
        // compared byte for byte.
        val voice = File(app.cacheDir, "voice.mp3").apply { writeBytes(ByteArray(4000) { it.toByte() }) }
        controller.startUploadPhoto(FileType.VOICE, ACCOUNT, ACCOUNT, Uri.fromFile(voice).toString(), null, false)
        await("voice accepted") { stored().any { it.message.type == MessageType.CONSUMER_VOICE && it.message.status == MessageStatus.RECEIVED } }
        val file = JSONObject(published("hosted/file").single().getString("message"))
        // The uploaded bytes equal the file's, so the recording is sent unchanged.
        assertTrue(voice.readBytes().contentEquals(standIn.files.getValue(file.getString("relativePath"))))
        assertEquals("MP3", file.getString("fileType"))
        // The recording travels as its own preview, a data URI of its MIME type.
        assertEquals("data:audio/mpeg;base64," + java.util.Base64.getEncoder().encodeToString(voice.readBytes()), file.getString("preview"))
        // Read back from the service's history, it is a voice message again.
        controller.clearAllConversationData(ACCOUNT)
        await("cleared") { stored().isEmpty() }
        // Disconnecting and reconnecting after clearing makes the new session fetch the
        // conversation again, so the voice row can only come from the server.
        controller.disconnectBrand(ACCOUNT)
        await("disconnected") { !controller.connectionManager.isConnected(ACCOUNT) }
        MessagingSdk.reconnect(AuthParams(AuthMode.AUTH).apply { authToken = jwt("user-1") })
        await("voice from history") { stored().any { it.message.type == MessageType.CONSUMER_VOICE } }
    }

    @Test fun anImageWhoseUploadFailedIsSentAgainUnderItsEventId() {
        // The server fails the next upload, so the image row ends in ERROR.
        standIn.failingUploads = 1
        controller.startUploadPhoto(FileType.JPG, ACCOUNT, ACCOUNT, Uri.fromFile(photo()).toString(), "my photo", false)
        await("upload failed") { stored().any { it.message.type == MessageType.CONSUMER_IMAGE && it.message.status == MessageStatus.ERROR } }
        val failed = stored().single { it.message.type == MessageType.CONSUMER_IMAGE }
        // The resend uses the failed row's event id, dialog id and file row id; the test expects
        // -1 as its return value.
        assertEquals(-1, controller.resendMessage(failed.message.eventId, failed.message.dialogId, failed.fileMessage.fileRowId, MessageType.CONSUMER_IMAGE, false))
        await("sent again") { stored().single { it.message.type == MessageType.CONSUMER_IMAGE }.message.status == MessageStatus.RECEIVED }
        // Only one hosted/file event is published, and it carries the failed row's event id, so
        // the resend reuses the original id instead of creating a new message.
        val change = standIn.messagesOf(consumer).single { it.getJSONObject("event").optString("contentType") == "hosted/file" }
        assertEquals(failed.message.eventId, change.getString("eventId"))
        assertTrue(standIn.files.containsKey(JSONObject(change.getJSONObject("event").getString("message")).getString("relativePath")))
    }

    @Test fun aFileIsDownloadedFromAnOpenOrAClosedConversationAndOlderFilesAreRemoved() {
        val row = sendPhoto()
        val path = row.fileMessage.swiftPath
        // Read while the conversation is open; the second download passes the same id after the
        // agent closes it.
        val conversationId = controller.conversationsManager.getConversation(ACCOUNT).id
        // The engine keeps the context of the first test's application.
        val local = File(controller.context.filesDir, "$ACCOUNT/" + path.substringAfterLast('/'))
        // A lambda so the same download can be started twice, once while open and once after
        // closing.
        val download = { controller.startDownloadPhoto(FileType.JPG, ACCOUNT, ACCOUNT, path, row.message.rowId, row.fileMessage.fileRowId, conversationId) }
        download()
        // Done once the local size equals the server file's size.
        await("downloaded") { local.length() == standIn.files.getValue(path).size.toLong() }
        // Deleted so the next wait can only pass on a fresh download.
        local.delete()
        standIn.agentClose(consumer)
        await("closed") { controller.conversationsManager.getConversation(ACCOUNT).state == ConversationState.CLOSE }
        download()
        await("downloaded from history") { local.length() == standIn.files.getValue(path).size.toLong() }
        assertTrue(standIn.files.getValue(path).contentEquals(local.readBytes()))
        (1..22).forEach { File(local.parentFile, "old$it.jpg").apply { writeText("x"); setLastModified(it * 1000L) } }
        controller.removeOlderFiles(ACCOUNT)
        // Removal goes by modification time: the three oldest, old1 to old3, go, while old4 and
        // the newest old file old22 stay.
        assertEquals(listOf(false, false, false, true, true), listOf("old1", "old2", "old3", "old4", "old22").map { File(local.parentFile, "$it.jpg").exists() })
    }

    @Test fun anAgentsFileOnceDownloadedIsTheRowsLocalFileAndADocumentIsSentAsItIs() {
        // Served at that path so the agent's file event can point to it.
        standIn.files["/storage/docs/terms.pdf"] = "%PDF terms".toByteArray()
        standIn.agentSend(consumer, JSONObject().put("caption", "our terms").put("relativePath", "/storage/docs/terms.pdf").put("fileType", "PDF")
            .put("preview", "data:image/jpeg;base64,AAAA").toString(), "hosted/file")
        // A PDF from the agent is stored as an AGENT_IMAGE row with a file part.
        await("agent file") { stored().any { it.message.type == MessageType.AGENT_IMAGE && it.fileMessage != null } }
        val row = stored().first { it.message.type == MessageType.AGENT_IMAGE }
        controller.startDownloadPhoto(FileType.PDF, ACCOUNT, ACCOUNT, row.fileMessage.swiftPath, row.message.rowId, row.fileMessage.fileRowId,
            controller.conversationsManager.getConversation(ACCOUNT).id)
        // Passes once the row's localUrl names a file holding the served bytes.
        await("downloaded") { stored().first { it.message.rowId == row.message.rowId }.fileMessage.localUrl?.let { File(it).readText() } == "%PDF terms" }
        val document = File(app.cacheDir, "form.pdf").apply { writeText("%PDF form") }
        controller.startUploadPhoto(FileType.PDF, ACCOUNT, ACCOUNT, Uri.fromFile(document).toString(), "signed", false)
        // The same upload call sends the PDF, stored as a CONSUMER_DOCUMENT row.
        await("document accepted") { stored().any { it.message.type == MessageType.CONSUMER_DOCUMENT && it.message.status == MessageStatus.RECEIVED } }
        val sent = JSONObject(published("hosted/file").last().getString("message"))
        // Caption, type and the uploaded bytes match what was given, so the document goes up as it
        // is.
        assertEquals(listOf("signed", "PDF", "%PDF form"), listOf(sent.getString("caption"), sent.getString("fileType"), String(standIn.files.getValue(sent.getString("relativePath")))))
    }

    @Test fun aSecureFormGetsItsPageAndIsSubmitted() {
        // The agent's secure-form invitation is stored under its invitationId, inv-1.
        standIn.agentSend(consumer, """{"invitationId":"inv-1","formId":"card","title":"Card details"}""", "forms/secure-invitation")
        await("form stored") { controller.formManager.formStore.getForm("inv-1") != null }
        var page: android.os.Bundle? = null
        // Registered before generateFormToken so the form page broadcast is caught.
        LocalBroadcastManager.getInstance(controller.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { page = intent.extras }
        }, IntentFilter("BROADCAST_UPDATE_FORM_URL"))
        controller.generateFormToken("card", ACCOUNT, "inv-1")
        await("form page") { page != null }
        // The server issued exactly one form token; its key is the submission id that appears in
        // the page URL.
        val submissionId = standIn.formTokens.keys.single()
        assertEquals(listOf("https://${standIn.host}/forms/$submissionId", "inv-1", "Card details"),
            listOf("url", "invitation_id", "form_title").map { page!!.getString(it) })
        // Resending by invitation id publishes a secure-submission event carrying that submission
        // id, and the form row moves to SUBMITTED.
        controller.resendSecureFormById("inv-1")
        await("submitted") { published("forms/secure-submission").isNotEmpty() }
        assertEquals(submissionId, JSONObject(published("forms/secure-submission")[0].getString("message")).getString("submissionId"))
        await("form row submitted") { stored().any { it.message.type == MessageType.AGENT_FORM && it.message.status == MessageStatus.SUBMITTED } }
    }

    @Test fun theProfileOfAnAgentJoiningTheConversationIsFetchedAndStored() {
        standIn.agentSend(consumer, "Hi")
        // The first agent's message row carries its nickname, Agent One.
        await("agent message shown with the agent's name") { stored().any { it.message.type == MessageType.AGENT && it.nickname == "Agent One" } }
        standIn.agentJoin(consumer, "agent-2", "Agent", "Two")
        // A joining agent's profile is stored under its id, with the nickname built from first and
        // last name; get() blocks on the async lookup.
        await("second agent's profile stored") { controller.storage.getUserAsync("agent-2").get()?.nickname == "Agent Two" }
    }

    @Test fun theAgentsProfileIsHandedToTheHostOnceTheDialogIsClosed() {
        standIn.agentSend(consumer, "Hi")
        // Read before the agent closes the dialog.
        val dialogId = controller.dialogManager.getConfig()!!.dialogId
        standIn.agentClose(consumer)
        await("closed") { controller.conversationsManager.getConversation(ACCOUNT).state == ConversationState.CLOSE }
        // The request runs by hand after the close, for the first agent and the closed dialog.
        AgentProfileRequest(controller, ACCOUNT, "agent-1", dialogId, false).execute()
        // handedOver reads the kept profile through reflection, polled until it is Agent One.
        await("profile handed over") { handedOver()?.nickname == "Agent One" }
    }

    @Test fun aCallIsEndedFromItsScreen() {
        // A video call, so the EndCall payload below must name VIDEO_CALL.
        val call = standIn.agentCall(consumer, video = true)
        // Waits until the dialog manager holds the call's dialog.
        await("call known") { controller.dialogManager.loadConfig(call) != null }
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val screen = Robolectric.buildActivity(CobrowseActivity::class.java, host.createIntent("https://${standIn.host}/call/$call", call, ACCOUNT, true)).setup()
        // Turned (recreated), the screen still goes to picture-in-picture on back.
        screen.recreate().get().onBackPressed()
        assertTrue(screen.get().isInPictureInPictureMode)
        // The end-call broadcast names the dialog and is limited to this app's package.
        app.sendBroadcast(Intent("action.end_call").setPackage(app.packageName).putExtra("dialog.id", call))
        await("call ended") { standIn.received("EndCall").isNotEmpty() }
        val body = standIn.received("EndCall").single().getJSONObject("body")
        assertEquals(listOf(call, "VIDEO_CALL"), listOf(body.getString("dialogId"), body.getJSONObject("payload").getString("mode")))
        // After EndCall reaches the server, the call's dialog becomes closed locally.
        await("call closed") { controller.dialogManager.loadConfig(call)!!.isClosed }
        // Another call's screen request takes the screen's place.
        screen.newIntent(host.createIntent("https://${standIn.host}/call/next", "next", ACCOUNT, false))
        assertEquals("next", screen.get().intent.getStringExtra("cobrowse.dialog_id"))
    }

    @Test fun aStepUpMovesTheOpenConversationToTheNewConsumer() {
        val first = consumer
        val conversationId = controller.conversationsManager.getConversation(ACCOUNT).id
        // What a consumer swap leaves behind (IdpAuthTask): the replaced consumer and the brand's new one.
        controller.storage.removeConsumer(first)
        controller.storage.storeConsumerId(ACCOUNT, "c-stepped-up")
        var done = false
        // The task gets the brand and a listener, then runs; onFailure throws instead of
        // completing, so only success sets done.
        UpdateConversationFieldTask(controller).apply {
            setBrandId(ACCOUNT)
            setCallback(object : TaskErrorListener {
                override fun onSuccess() { done = true }
                override fun onFailure(errorCode: ServiceOperation, exception: Throwable?) = throw AssertionError(exception)
            })
        }.execute()
        await("fields updated") { done }
        // One UpdateConversationField request, whose fields first remove the old consumer and then
        // add the new one, both with role CONSUMER.
        val fields = standIn.received("UpdateConversationField").single().getJSONObject("body").getJSONArray("conversationField")
        assertEquals(listOf("REMOVE $first CONSUMER", "ADD c-stepped-up CONSUMER"),
            (0 until fields.length()).map { fields.getJSONObject(it).run { "${getString("type")} ${getString("userId")} ${getString("role")}" } })
        // The server now holds the same conversation open for the new consumer.
        assertEquals(conversationId, standIn.openConversationOf("c-stepped-up")?.getString("conversationId"))
    }

    /**
     * An unsigned token: base64url header with alg none, a payload with sub set to [subject], no
     * padding, and an empty signature after the last dot.
     */
    private fun jwt(subject: String): String {
        val enc = java.util.Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + enc.encodeToString("""{"sub":"$subject"}""".toByteArray()) + "."
    }

    companion object {
        const val ACCOUNT = "12345678"
    }
}
