/*
 * Keeps the chat's cache entries sorted by time and rebuilds a flat list of rows from them on
 * every change, with a timestamp marker before each new local day and an unread marker before the
 * remembered first unread message. While the loading row is shown, every position is one greater
 * than its index in that list. getItemViewType turns a row into either a negative synthetic type
 * or the ordinal of the message type. onCreateViewHolder turns that number back into a holder.
 * onBindViewHolder packs the message's state into a Bundle for bindState, then binds the parts
 * that only some holders have; taps on file rows go to openOrDownload.
 */
package com.evdedex.infra.messaging_ui

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import actions.MessageActionHandler
import app.chat.view.AgentBubbleViewHolder
import app.chat.view.AgentLinkPreviewViewHolder
import app.chat.view.BrandBubbleViewHolder
import app.chat.view.CobrowseInvitationViewHolder
import app.chat.view.ConsumerMessageViewHolder
import app.chat.view.ConsumerVoiceViewHolder
import app.chat.view.ConversationSeparatorViewHolder
import app.chat.view.DialogSeparatorViewHolder
import app.chat.view.FileMessageViewHolder
import app.chat.view.FileMessageViewHolder2
import app.chat.view.FormMessageViewHolder
import app.chat.view.FormSubmissionViewHolder
import app.chat.view.LoadMoreViewHolder
import app.chat.view.MarkdownMessageViewHolder
import app.chat.view.MarkdownTextViewHolder
import app.chat.view.StructuredContentViewHolder
import app.chat.view.SystemBubbleViewHolder
import app.chat.view.TimestampViewHolder
import app.chat.view.UnreadIndicatorViewHolder
import app.chat.view.UrlMessageViewHolder
import app.conversation.CacheEntry
import app.conversation.ChatMessage.MessageStatus
import app.conversation.ChatMessage.MessageType
import app.conversation.CobrowseDialog
import app.events.JsonCallback
import app.upload.CobrowseTracker
import com.dalribex.R
import files.FileLoadState
import holders.BaseMessageViewHolder
import messaging.ServiceHolder
import metadata.MessageMetadata
import org.json.JSONObject
import java.util.TimeZone
import upload.FileType
import java.io.File

/**
 * The rows of the conversation: one message each, in time order, shown by the holder of its
 * type, and a loading row on top while older messages load. A day's first message has its
 * timestamp row above it, the first agent message unread when the stored messages were loaded the
 * unread line, and a dialog's resolve message shows as the separator of its conversation (or,
 * where the conversation goes on in another dialog, of its dialog).
 */
class MessagesAdapter(
    private val brandId: String,
    private val actionHandler: MessageActionHandler,
    private val contentCallback: JsonCallback
) : RecyclerView.Adapter<BaseMessageViewHolder>() {
    /**
     * Sorted by time; after addAll no two entries taken from separate calls share an event id.
     * Every row is derived from this list.
     */
    private val items = ArrayList<CacheEntry>()
    /**
     * When true, position 0 is the loading row and every other position moves down by one.
     */
    private var loadingMore = false

    /** A row between messages: a day's timestamp, or the unread line with its count. */
    private class Marker(val viewType: Int, val time: Long, val count: Int = 0)

    /** The items with their markers. */
    private val rows = ArrayList<Any>()
    /**
     * Only setAll with loaded = true changes this. Later addAll or put calls keep the marker above
     * the same message and count its unread agent messages again.
     */
    private var firstUnread: String? = null

    /**
     * Items stay sorted, so the first one is the oldest; the result is null while the list is
     * empty.
     */
    fun oldestTimeStamp(): Long? = items.firstOrNull()?.message?.timeStamp

    /** Shows the entries alone; loaded ones mark the first agent message not yet read with the unread line. */
    fun setAll(entries: List<CacheEntry>, loaded: Boolean = false) {
        items.clear()
        // Uses a sorted copy so that the earliest unread agent message is chosen whatever the
        // input order. It is found before addAll because addAll reads it while rebuilding rows;
        // with loaded = false the previous id is kept.
        if (loaded) firstUnread = entries.sortedWith(CacheEntry::compareByTimeStamp)
            .firstOrNull { MessageType.isAgent(it.message.type) && it.message.status != MessageStatus.READ }?.message?.eventId
        // Items were just cleared, so nothing is replaced; two entries with the same event id in
        // this one list are both kept.
        addAll(entries)
    }

    /** Adds the entries, replacing those of the same event, and keeps the time order. */
    fun addAll(entries: List<CacheEntry>) {
        // Every earlier entry with a matching event id is removed before the new entries are
        // added, so a message that is sent again replaces its old copy.
        entries.forEach { entry -> items.removeAll { it.message.eventId == entry.message.eventId } }
        items.addAll(entries)
        items.sortWith(CacheEntry::compareByTimeStamp)
        // Rows are built again from scratch, so markers always follow the current order.
        rows.clear()
        items.forEachIndexed { index, entry ->
            val time = entry.message.timeStamp
            // Example: two messages at 23:50 and 00:10 local time have different day numbers, so
            // the second one gets its own timestamp row.
            if (index == 0 || day(time) != day(items[index - 1].message.timeStamp)) rows += Marker(TIMESTAMP, time)
            if (entry.message.eventId == firstUnread) {
                // The count includes this message and every unread agent message after it; with
                // three such messages from here to the end, the line shows 3.
                rows += Marker(UNREAD, time, items.drop(index).count { MessageType.isAgent(it.message.type) && it.message.status != MessageStatus.READ })
            }
            rows += entry
        }
        // Any number of rows can move, so the whole list is refreshed.
        notifyDataSetChanged()
    }

    /**
     * Adds the default zone's offset at that instant, so that dividing by the milliseconds in a
     * day gives a local day number. In UTC+2, 23:00 UTC becomes 01:00 of the next local day.
     */
    private fun day(time: Long) = (time + TimeZone.getDefault().getOffset(time)) / 86_400_000L

    /**
     * Null when no config is stored for the dialog.
     */
    private fun conversationOf(dialogId: String?) = ServiceHolder.getInstance().service.dialogManager.loadConfig(dialogId)?.conversationId

    /** A resolve message (event id dialogId + "-rm") followed by a message of another dialog of the same conversation. */
    private fun endsDialogOnly(entry: CacheEntry): Boolean {
        // When the entry is the last item, the result is false, so the newest resolve message
        // shows as a conversation separator.
        val next = items.getOrNull(items.indexOf(entry) + 1)?.message ?: return false
        val conversationId = conversationOf(entry.message.dialogId)
        // Both lookups must succeed and match; a dialog without a conversation id never counts as
        // the same conversation.
        return next.dialogId != entry.message.dialogId && conversationId != null && conversationId == conversationOf(next.dialogId)
    }

    fun put(entry: CacheEntry) = addAll(listOf(entry))

    /**
     * Showing or hiding the loading row changes the item count by one and moves every position, so
     * the whole list is refreshed.
     */
    fun setLoadingMore(loading: Boolean) {
        loadingMore = loading
        notifyDataSetChanged()
    }

    /**
     * Takes the loading row off the adapter position to get the index in rows.
     */
    private fun rowAt(position: Int) = rows[position - if (loadingMore) 1 else 0]

    override fun getItemCount() = rows.size + if (loadingMore) 1 else 0

    override fun getItemViewType(position: Int): Int {
        if (loadingMore && position == 0) return LOAD_MORE
        val row = rowAt(position)
        if (row is Marker) return row.viewType
        val message = (row as CacheEntry).message
        // The resolve message is recognised by its event id alone: for dialog "d1", the id is
        // "d1-rm".
        if (message.eventId == message.dialogId + "-rm") return if (endsDialogOnly(row)) DIALOG_SEPARATOR else CONVERSATION_SEPARATOR
        // An AGENT message without a markdown link gets the simple agent bubble; one with a link
        // keeps its ordinal and so gets the markdown holder.
        return message.type.let { type ->
            if (type == MessageType.AGENT && !app.content.MarkdownUtils.hasMarkdownLink(message.text)) PLAIN_AGENT
            else type.ordinal
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself.
        fun inflate(layout: Int) = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        if (viewType == LOAD_MORE) return LoadMoreViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_load_more))
        if (viewType == PLAIN_AGENT) return AgentBubbleViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_agent))
        if (viewType == TIMESTAMP) return TimestampViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_timestamp))
        if (viewType == UNREAD) return UnreadIndicatorViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_unread_indicator))
        if (viewType == CONVERSATION_SEPARATOR) return ConversationSeparatorViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_conversation_separator))
        if (viewType == DIALOG_SEPARATOR) return DialogSeparatorViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_dialog_separator))
        // Every negative type has already been handled, so viewType here is an ordinal of
        // MessageType.
        val type = MessageType.values()[viewType]
        // The when is exhaustive over MessageType, so a new type fails to compile until it is
        // given a holder here.
        return when (type) {
            MessageType.AGENT, MessageType.AGENT_MARKDOWN_HYPERLINK -> MarkdownTextViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_agent))
            MessageType.AGENT_URL -> AgentLinkPreviewViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_agent_url), actionHandler)
            MessageType.AGENT_IMAGE -> FileMessageViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_agent_file), type)
            MessageType.AGENT_FORM -> FormMessageViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_agent_form), brandId)
            MessageType.AGENT_STRUCTURED_CONTENT -> StructuredContentViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_structured_content), brandId)
            MessageType.COBROWSE -> CobrowseInvitationViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_cobrowse))
            MessageType.BRAND -> BrandBubbleViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_brand), actionHandler)
            MessageType.CONSUMER_URL, MessageType.CONSUMER_URL_MASKED ->
                UrlMessageViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_consumer_url), type, actionHandler)
            MessageType.CONSUMER_IMAGE, MessageType.CONSUMER_IMAGE_MASKED, MessageType.CONSUMER_DOCUMENT ->
                FileMessageViewHolder2(inflate(R.layout.lpmessaging_ui_chat_bubble_consumer_file), type)
            MessageType.CONSUMER_VOICE -> ConsumerVoiceViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_consumer_voice), type, brandId)
            MessageType.CONSUMER_FORM -> FormSubmissionViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_consumer_form), type)
            MessageType.CONSUMER, MessageType.CONSUMER_MASKED -> ConsumerMessageViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_consumer), type)
            MessageType.CONTROLLER_SYSTEM -> MarkdownMessageViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_system))
            MessageType.SYSTEM_MASKED -> SystemBubbleViewHolder(inflate(R.layout.lpmessaging_ui_chat_bubble_system))
        }
    }

    override fun onBindViewHolder(holder: BaseMessageViewHolder, position: Int) {
        // The loading row has no data to bind.
        if (holder is LoadMoreViewHolder) return
        val row = rowAt(position)
        if (row is Marker) {
            holder.setMessageTime(row.time)
            if (holder is UnreadIndicatorViewHolder) {
                // Count is passed both to choose the plural form and as the format argument, e.g.
                // "1 unread message" against "3 unread messages".
                val text = holder.context.resources.getQuantityString(R.plurals.lp_unread_messages, row.count, row.count)
                holder.bindState(Bundle().apply { putString("EXTRA_MESSAGE_TEXT", text) }, null)
            } else {
                holder.setAccessibilityDescription()
            }
            return
        }
        val entry = row as CacheEntry
        val message = entry.message
        val file = entry.fileMessage
        // Looked up on each bind; it goes into the metadata and into the download request.
        val conversationId = conversationOf(message.dialogId)
        val state = Bundle().apply {
            putInt("EXTRA_MESSAGE_STATE", message.status.ordinal)
            entry.avatarUrl?.let { putString("EXTRA_AGENT_AVATAR", it) }
            if (file != null) {
                putLong("EXTRA_FILE_ROW_ID", file.fileRowId)
                putString("EXTRA_LOCAL_URL", file.localUrl)
                putString("EXTRA_PREVIEW", file.preview)
                putString("EXTRA_FILE_TYPE", file.fileType)
                // Derived only from whether a local path is set; see loadStatus.
                putInt("EXTRA_LOAD_STATUS", loadStatus(entry).ordinal)
            }
        }
        holder.setMessageTime(message.timeStamp)
        // Time of day in the device's 12- or 24-hour format.
        holder.setTimestampText(DateFormat.getTimeFormat(holder.context).format(message.timeStamp))
        // The generic state is bound first; the holder-specific calls below come after it.
        holder.bindState(state, MessageMetadata(message.eventId, message.dialogId, conversationId, message.text))
        when (holder) {
            is StructuredContentViewHolder -> holder.bindStructuredContent(entry, contentCallback, null)
            is FormMessageViewHolder -> {
                holder.bindMessage(message.text, false)
                holder.setMessageState(message.status)
                holder.updateState(message.status)
            }
            is CobrowseInvitationViewHolder -> {
                // The message text holds the invitation's JSON. Every bind records the dialog in
                // the tracker under the originator id.
                val dialog = CobrowseDialog.fromJson(JSONObject(message.text))
                CobrowseTracker.instance.putDialog(message.originatorId, dialog)
                holder.bindInvitation(dialog, message.originatorId)
            }
            is FileMessageViewHolder -> {
                holder.bindMessage(message.text, false)
                // This holder takes the local path first and the preview second;
                // FileMessageViewHolder2 below takes them the other way round.
                holder.bindFileMessage(file?.localUrl, file?.preview, loadStatus(entry), file?.fileType ?: "")
                holder.setImageClickListener { openOrDownload(it, entry, conversationId) }
            }
            is AgentBubbleViewHolder -> {
                holder.setAgentName(entry.nickname)
                holder.setActionHandler(actionHandler)
                holder.setAvatarUrl(entry.avatarUrl)
                holder.bindMessage(message.text, true)
            }
            is BrandBubbleViewHolder -> holder.bindBrandMessage(message.text, true)
            is FileMessageViewHolder2 -> {
                holder.setActionHandler(actionHandler)
                holder.setMessageText(message.text, false)
                holder.setClickListener { openOrDownload(it, entry, conversationId) }
                // Preview first, then local path, unlike FileMessageViewHolder above; a null file
                // type is passed as "".
                holder.bindFileMessage(file?.preview, file?.localUrl, loadStatus(entry), file?.fileType ?: "")
                holder.updateState(message.status, message.type, holder.metadata)
            }
            is ConsumerVoiceViewHolder -> {
                // The voice part is bound only when a file record exists; the state is updated
                // either way.
                if (file != null) holder.bindVoiceMessage(file.localUrl, loadStatus(entry), entry)
                holder.updateState(message.status, message.type, holder.metadata)
            }
            is ConsumerMessageViewHolder -> {
                holder.setActionHandler(actionHandler)
                holder.setMessageText(message.text, true)
                holder.updateState(message.status, message.type, holder.metadata)
            }
            is ConversationSeparatorViewHolder -> holder.bindText(holder.context.getString(R.string.lp_conversation_resolved))
            is DialogSeparatorViewHolder -> {}
            else -> holder.bindText(message.text)
        }
        // Runs last for every message row, after all the holder-specific binding.
        holder.setAccessibilityDescription()
    }

    /**
     * Each holder releases its own view state through recycle.
     */
    override fun onViewRecycled(holder: BaseMessageViewHolder) = holder.recycle()

    /** A file stored on the device is complete; one only known by its preview is not fetched yet. */
    private fun loadStatus(entry: CacheEntry) =
        if (entry.fileMessage?.localUrl.isNullOrEmpty()) FileLoadState.Status.NOT_STARTED else FileLoadState.Status.COMPLETED

    /**
     * A tap on a file row downloads the file, or opens it in another app once it is on the device
     * (shared from the files of the engine's context, where it stores them).
     */
    private fun openOrDownload(view: View, entry: CacheEntry, conversationId: String?) {
        // Rows without a file record do nothing on a tap.
        val file = entry.fileMessage ?: return
        val engine = ServiceHolder.getInstance().service
        // With no local path the file is downloaded. The type comes from the lowercased file type
        // ("" when it is null), and brandId is passed for both brand arguments.
        if (file.localUrl.isNullOrEmpty()) engine.startDownloadPhoto(FileType.fromExtension((file.fileType ?: "").lowercase()),
            brandId, brandId, file.swiftPath, entry.message.rowId, file.fileRowId, conversationId)
        else runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(engine.context, "${engine.context.packageName}.files",
            File(file.localUrl))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
    }

    /**
     * These are negative so that they never match a MessageType ordinal, which starts at 0.
     */
    companion object {
        private const val LOAD_MORE = -1
        private const val PLAIN_AGENT = -2
        private const val TIMESTAMP = -3
        private const val UNREAD = -4
        private const val CONVERSATION_SEPARATOR = -5
        private const val DIALOG_SEPARATOR = -6
    }
}
