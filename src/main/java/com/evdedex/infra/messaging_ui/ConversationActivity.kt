package com.evdedex.infra.messaging_ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import actions.MessageActionHandler
import app.appointment.AppointmentInitInfo
import app.consumer.PreferenceStore
import app.content.LocaleManager
import app.conversation.AgentInfo
import app.conversation.AuthRequester
import app.conversation.CacheEntry
import app.conversation.ChatMessage
import app.conversation.FileMessage
import app.conversation.MessageManager
import app.conversation.PushRegistry
import app.events.JsonCallback
import app.daterange.DateRange
import app.sdk.ConfigSource
import app.structuredcontent.StructuredContentView
import app.ui.ConversationScreen
import app.ui.DateUtils
import app.ui.EvreVoHandler
import app.ui.launchWithDefaults
import app.ui.saveToFile
import app.welcome.MessageAction
import auth.AuthParams
import chat.profile.JsonArrayHolder
import com.dalribex.R
import com.dalribex.wrapper.WebViewActivity
import com.evdedex.infra.messaging_ui.activity.CobrowseActivity.Companion.createIntent
import com.evdedex.infra.messaging_ui.fragment.ConversationViewCallback
import com.evdedex.lpdatepicker.DatePickerActivity
import evrevo.EvreVoFragment
import messaging.ServiceHolder
import messaging.welcome.WelcomeListener
import messaging.welcome.WelcomeReceiver
import metadata.MessageMetadata
import org.json.JSONArray
import org.json.JSONObject
import sdk.cobrowse.sendCloseSilently
import ui.typing.TypingIndicatorDecoration
import upload.FileType
import java.util.ArrayList

/**
 * The conversation screen: the brand's messages, each shown by the row of its type and kept
 * current through the message manager, an input that sends through the controller, older
 * messages on scrolling to the top, and the agent's typing indicator.
 */
class ConversationActivity : AppCompatActivity(), MessageManager.MessageListener, ConversationViewCallback {
    private lateinit var brandId: String
    private lateinit var scheduler: EvreVoHandler
    private lateinit var adapter: MessagesAdapter
    private lateinit var input: EditText
    private val typingIndicator = TypingIndicatorDecoration()
    private var loadingMore = false

    private val controller get() = ServiceHolder.getInstance().service

    /** The brand's welcome message is due (after the configured delay) or its stored copy changed. */
    private val welcomeReceiver = WelcomeReceiver.createReceiver(object : WelcomeListener {
        override fun onAction(action: String) = addWelcomeMessage()
    })

    /** Call invitations ask to join or leave a call; leaving (a decline or an end) ends it with the service too. */
    private val cobrowseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val url = intent.getStringExtra("url") ?: return
            val dialogId = intent.getStringExtra("dialogId") ?: return
            if (intent.getBooleanExtra("join", false)) {
                startActivity(createIntent(url, dialogId, brandId, intent.getBooleanExtra("is_video", false)))
            } else {
                sendCloseSilently()
                controller.requestAccountInfo(brandId, controller.dialogManager.loadConfig(dialogId)?.conversationId ?: return,
                    dialogId, intent.getBooleanExtra("is_video", false), null)
            }
        }
    }

    /** A secure form's page, opened once its token arrives; when the page is done the submission is sent. */
    private var formInvitationId: String? = null
    private val formPage = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        formInvitationId?.let { controller.resendSecureFormById(it) }
        formInvitationId = null
    }
    /** The brand's configuration is fetched before each connection comes up: the attach control follows it then. */
    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = showAttachControl()
    }

    /** The host hides the conversation (MessagingSdk.hideConversation): the screen closes. */
    private val hideReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    private val formReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            formInvitationId = intent.getStringExtra("invitation_id")
            formPage.launch(Intent(this@ConversationActivity, WebViewActivity::class.java).putExtra("url", intent.getStringExtra("url")))
        }
    }

    private val actionHandler = object : MessageActionHandler {
        override fun isClickable() = false
        override fun createClickAction(message: MessageMetadata?, holder: RecyclerView.ViewHolder?, extra: Any?) = null
        override fun createLongPressAction(message: MessageMetadata?, holder: RecyclerView.ViewHolder?, extra: Any?) = null
        override fun getLinkOpener() = MessageActionHandler.LinkOpener { url, _, _ ->
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }

    /**
     * A structured-content button that publishes text sends it, with the action's metadata, as the
     * consumer's message; a slot list opens the scheduler and a date picker action the picker.
     */
    private val contentCallback = object : JsonCallback() {
        override fun onMessage(message: JSONObject) = when (message.optString("type")) {
            "scheduleSlotList" -> scheduler.showScheduler(message)
            "datePicker" -> pickDate(message)
            else -> send(message.optString("text"), message.optJSONArray("metadata"))
        }
        override fun onArray(path: String?, array: JSONArray?) {}
        override fun onEvent(path: String?, value: String?, args: JSONArray?) {}
        override fun onBatch(path: String?, array: JSONArray?) {}
    }

    /** A tapped quick reply is sent as a structured-content button's is, and the replies are cleared. */
    private val quickRepliesCallback = object : JsonCallback() {
        override fun onMessage(message: JSONObject) {
            contentCallback.onMessage(message)
            quickReplies.removeAllViews()
            controller.formManager.resetQuickRepliesMessageHolder()
            PushRegistry.clearQuickReplies(brandId)
        }
        override fun onArray(path: String?, array: JSONArray?) {}
        override fun onEvent(path: String?, value: String?, args: JSONArray?) {}
        override fun onBatch(path: String?, array: JSONArray?) {}
    }

    private lateinit var quickReplies: ConstraintLayout

    /**
     * Shows the welcome message's quick replies while its metadata waits for the first message,
     * else the agent's latest ones, as the structured-content views build them.
     */
    private fun showQuickReplies() {
        // Metadata that is not JSON is skipped, as the send skips it.
        val welcome = controller.getWelcomeMessageMetadata(brandId)
            ?.let { runCatching { JSONObject(it) }.getOrNull()?.optJSONObject("event")?.optJSONObject("quickReplies") }
        val json = welcome ?: controller.formManager.getQuickReplies(brandId)?.takeIf { it.isVisible }?.let { JSONObject(it.toJsonString()) }
        runOnUiThread {
            quickReplies.removeAllViews()
            if (json != null) StructuredContentView(this, quickRepliesCallback, null, null).apply { setContainer(quickReplies) }.load(json)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ConversationScreen.isActive = true
        setContentView(R.layout.lpmessaging_ui_activity_conversation)
        // Started again from the SDK (the "conversation action" extra alone), the screen shows the
        // brand the controller is connected to.
        brandId = intent.getStringExtra("brand_id") ?: controller.brandId ?: run { finish(); return }
        adapter = MessagesAdapter(brandId, actionHandler, contentCallback)
        scheduler = EvreVoHandler(this, brandId).apply { setConversationViewCallback(this@ConversationActivity) }
        val list = findViewById<RecyclerView>(R.id.lpui_conversation_list)
        list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        list.adapter = adapter
        list.addItemDecoration(typingIndicator)
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) loadMore()
            }
        })
        input = findViewById(R.id.lpui_enter_message_text)
        quickReplies = findViewById(R.id.lpui_quick_replies)
        findViewById<Button>(R.id.lpui_attach_file).setOnClickListener { launchWithDefaults(imagePicker) }
        findViewById<Button>(R.id.lpui_enter_message_send).setOnClickListener {
            send(input.text.toString())
            input.text.clear()
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(cobrowseReceiver, IntentFilter("BROADCAST_COBROWSE_WEBVIEW"))
        LocalBroadcastManager.getInstance(this).registerReceiver(formReceiver, IntentFilter("BROADCAST_UPDATE_FORM_URL"))
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, IntentFilter("LP_ON_CONNECTION_CHANGED_INTENT_ACTION"))
        LocalBroadcastManager.getInstance(this).registerReceiver(hideReceiver, IntentFilter("LP_HIDE_CONVERSATION_INTENT_ACTION"))
        // Connecting first sets the view settings the message query reads.
        if (intent.hasExtra("brand_id")) {
            @Suppress("DEPRECATION")
            val authParams = intent.getParcelableExtra<AuthParams>("auth_key")
            @Suppress("DEPRECATION")
            val view = intent.getSerializableExtra("view_params") as ConfigSource?
            controller.connect(brandId, authParams, view)
        }
        controller.formManager.setListener(this, MessageManager.QueryType.TargetId, brandId)
        with(WelcomeReceiver) { welcomeReceiver.registerReceiver(this@ConversationActivity, brandId) }
        controller.pushRegistrationManager?.scheduleRequest(brandId)
    }

    /**
     * A brand with no open conversation is welcomed each time the screen opens: its welcome message is
     * stored as the welcome dialog's one row (kept if already stored, as that dialog's rows are not
     * loaded), which the message manager shows and sends as the first message's metadata.
     */
    private fun addWelcomeMessage() {
        // A log-out's restart drops the welcome store until its new engine makes one.
        val welcomeStore = controller.pushRegistrationManager ?: return
        if (controller.conversationsManager.isConversationOpen(brandId)) return
        AuthRequester(controller).send(brandId, welcomeStore.getMessage(brandId),
            "KEY_WELCOME_DIALOG_ID", ChatMessage.MessageStatus.RECEIVED)
    }

    /** Sends the text, with its metadata if any, as the consumer's message; blank text sends nothing. */
    private fun send(text: String, metadata: JSONArray? = null) {
        val message = text.trim()
        if (message.isEmpty()) return
        controller.sendMessage(brandId, brandId, message, metadata?.let { JsonArrayHolder(it) })
    }

    /** The picked image, copied to a file of its name, goes out with the typed text as its caption. */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@registerForActivityResult
        val caption = input.text.toString().trim()
        input.text.clear()
        saveToFile(this, uri) {
            controller.startUploadPhoto(FileType.fromExtension(it.path!!.substringAfterLast('.').lowercase()), brandId, brandId, it.toString(), caption, false)
        }
    }

    /** The date format of the range the picker shows; the chosen dates are sent in it. */
    private var dateFormat = ""

    private val datePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode != RESULT_OK || data == null) return@registerForActivityResult
        val start = data.getLongExtra("RESULT_START_DATE_IN_SECONDS", 0)
        val end = data.getLongExtra("RESULT_END_DATE_IN_SECONDS", 0)
        val locale = LocaleManager.getInstance().locale
        send(if (end > start) DateUtils.formatDateRange(start, end, dateFormat, locale) else DateUtils.formatTimestamp(start, dateFormat, locale))
    }

    /** Opens the date picker on the action's range ("mode" range or single; start and end in seconds). */
    private fun pickDate(action: JSONObject) {
        val range = DateRange(action.optString("mode"), action.optString("title"), action.optLong("start") * 1000,
            action.optLong("end") * 1000, action.optString("dateFormat"))
        dateFormat = range.dateFormat
        datePicker.launch(Intent(this, DatePickerActivity::class.java).putExtra("CALENDAR_INIT_INFO", range))
    }

    override fun showEvreVo(info: AppointmentInitInfo) {
        val fragment = EvreVoFragment().apply { arguments = Bundle().apply { putParcelable("LPAppointmentInitInfo", info) } }
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, EVRE_VO).commit()
    }

    override fun close() {
        val fragment = supportFragmentManager.findFragmentByTag(EVRE_VO) ?: return
        supportFragmentManager.beginTransaction().remove(fragment).commit()
    }

    /** Shows the messages older than the first one shown, from the stored history. */
    private fun loadMore() {
        val oldest = adapter.oldestTimeStamp() ?: return
        if (loadingMore) return
        loadingMore = true
        adapter.setLoadingMore(true)
        controller.formManager.loadMessagesAsync(MessageManager.QueryType.TargetId, brandId, messagesLimit, oldest - 1, -1L)
            .then { items ->
                runOnUiThread {
                    loadingMore = false
                    adapter.setLoadingMore(false)
                    adapter.addAll(items ?: emptyList())
                }
            }.execute()
    }

    private fun reload() {
        controller.formManager.loadMessagesAsync(MessageManager.QueryType.TargetId, brandId, messagesLimit, -1L, -1L)
            .then { items -> runOnUiThread { adapter.setAll(items ?: emptyList()) } }.execute()
    }

    override fun onResume() {
        super.onResume()
        ConversationScreen.isPaused = false
        ConversationScreen.isResumeRequested = false
        showAttachControl()
    }

    /** The attach control shows while the brand's photo sharing (its configuration as last fetched) is on. */
    private fun showAttachControl() {
        findViewById<Button>(R.id.lpui_attach_file).visibility =
            if (PreferenceStore.getInstance().getBoolean("kill_switch_photo_sharing_enabled_preference_key", "appLevelPreferences", true)) View.VISIBLE else View.GONE
    }

    override fun onPause() {
        super.onPause()
        ConversationScreen.isPaused = true
    }

    override fun onDestroy() {
        ConversationScreen.isActive = false
        if (::adapter.isInitialized) {
            controller.formManager.removeListener()
            scheduler.unsubscribeFromAppointmentLogs()
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cobrowseReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(formReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(hideReceiver)
            unregisterReceiver(welcomeReceiver)
            controller.pushRegistrationManager?.cancelPending()
        }
        // The host hears that its conversation screen closed (LP_ON_CONVERSATION_FRAGMENT_CLOSED).
        if (isFinishing) controller.conversationsManager.broadcastConversationFragmentClosed()
        super.onDestroy()
    }

    override fun getMessagesLimit() = 50

    override fun onInitialMessagesLoaded(items: ArrayList<CacheEntry>) = runOnUiThread { adapter.setAll(items, loaded = true) }.also { showQuickReplies() }

    override fun onMessageAdded(item: CacheEntry) = runOnUiThread { adapter.put(item) }.also { showQuickReplies() }

    override fun onMessageInserted(item: CacheEntry) = runOnUiThread { adapter.put(item) }.also { showQuickReplies() }

    override fun onMessageChanged(item: CacheEntry) = runOnUiThread { adapter.put(item) }

    override fun onWelcomeMessageReplaced(dialogId: String?, item: CacheEntry) = runOnUiThread { adapter.put(item) }

    override fun onHistoryFetched(items: List<CacheEntry>) = runOnUiThread { adapter.addAll(items) }.also { showQuickReplies() }

    override fun onUpdateMessages(from: Long, to: Long) = reload()

    override fun onQueryMessagesResult(from: Long, to: Long) = reload()

    override fun onFileAdded(eventId: String?, rowId: Long, file: FileMessage?) = reload()

    override fun onDialogMessagesCleared(dialogId: String?) = reload()

    override fun onClosedConversationsCleared(targetId: String?) = reload()

    override fun onAllMessagesCleared(brandId: String?) = reload()

    override fun onMessageTimestampUpdated(eventId: String?, timeStamp: Long) = reload()

    override fun onMessageSendFailed(messageResId: Int) =
        runOnUiThread { Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show() }

    /** The agent's avatar shows on the typing indicator; [onStatusChanged] shows or hides it. */
    private var agentAvatarUrl = ""

    override fun onAgentDetailsChanged(agentInfo: AgentInfo?) {
        agentAvatarUrl = agentInfo?.avatarUrl ?: ""
    }

    override fun onStatusChanged(status: Boolean) = runOnUiThread {
        typingIndicator.setAgentTyping(status, agentAvatarUrl)
        findViewById<RecyclerView>(R.id.lpui_conversation_list).invalidateItemDecorations()
    }

    override fun onMessageAction(item: CacheEntry, action: MessageAction, callback: MessageManager.MessageListener.ResultCallback) {
        callback.onComplete()
    }

    /** onCreate, which set this listener, schedules the welcome message once. */
    override fun onAddWelcomeMessage() {}

    override fun onHistoryUnavailable() {}

    override fun onHistoryAvailable() {}

    private companion object {
        const val EVRE_VO = "EvreVo"
    }
}
