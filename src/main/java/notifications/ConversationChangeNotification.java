package notifications;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.content.ProtocolVersion;
import app.conversation.Brand;
import app.conversation.ChatMessage;
import app.conversation.ConfigRecord;
import app.conversation.Conversation;
import app.conversation.ConversationCloser;
import app.conversation.ConversationPayload;
import app.conversation.DialogManager;
import app.conversation2.FetchConversationManager;
import app.database.DeferredResult;
import app.model.CloseReason;
import app.model.ConversationState;
import app.model.DialogState;
import app.model.TtrType;
import chat.profile.ChannelDefinitions;
import chat.profile.ConversationMapper;
import messaging.MessagingController;
import responses.Response;

/**
 * Handles cqm.ExConversationChangeNotification: body {brandId, changes:[conversation]}, each
 * conversation with the ConversationPayload fields by name (brandId, conversationId, state, ttrType,
 * requestId, startTimestamp, closeTimestamp, closeReason, dialogs:[...]). The first notification
 * of a session is the conversation list to sync; later ones update conversations and dialogs.
 */
public class ConversationChangeNotification implements Response {
    private final MessagingController controller;

    private ConversationChangeNotification(MessagingController controller) {
        this.controller = controller;
    }

    public static Response create(MessagingController controller) {
        return new ConversationChangeNotification(controller);
    }

    @Override
    public void handle(JSONObject message) throws JSONException {
        JSONObject body = message.getJSONObject("body");
        String brandId = body.getString("brandId");
        JSONArray changes = body.getJSONArray("changes");
        List<ConversationPayload> payloads = new ArrayList<>();
        for (int i = 0; i < changes.length(); i++) {
            payloads.add(parse(changes.getJSONObject(i), brandId));
        }
        Brand brand = controller.connectionManager.getBrand(brandId);
        if (brand != null && brand.isSyncPending()) {
            brand.setSyncPending(false);
            brand.setConversations(payloads);
            if (!brand.isConnecting()) {
                new FetchConversationManager(controller).syncConversations(brandId, brand.takeConversations(), null);
            }
            return;
        }
        for (ConversationPayload payload : payloads) {
            apply(payload);
        }
    }

    private void apply(ConversationPayload payload) throws JSONException {
        Conversation current = controller.conversationsManager.getConversation(payload.targetId);
        boolean known = current != null && payload.conversationId.equals(current.getId());
        if (payload.state == ConversationState.CLOSE) {
            if (known) {
                controller.conversationsManager.handleConversationClose(payload, true).execute();
            }
        } else if (known) {
            controller.conversationsManager.applyConversationUpdateFromServer(payload);
        } else if (!openRequested(payload)) {
            controller.conversationsManager.createConversationFromEvent(payload);
        }
        // A call the agent offers (a new open cobrowse dialog) is shown as the agent's invitation row, under the call's dialog.
        for (ConversationMapper call : payload.dialogs) {
            if (call.channelType == ChannelDefinitions.ChannelType.COBROWSE && call.state == DialogState.OPEN && call.metaData != null
                    && controller.dialogManager.loadConfig(call.dialogId) == null) {
                String invitation = new JSONObject().put("url", call.metaData.optString("url")).put("dialogId", call.dialogId)
                        .put("video", "VIDEO_CALL".equals(call.metaData.optString("mode"))).toString();
                controller.formManager.addMessageAsync(new ChatMessage(call.assignedAgentId, invitation, call.creationTs, call.dialogId,
                        call.dialogId, ChatMessage.MessageType.COBROWSE, ChatMessage.MessageStatus.RECEIVED, ProtocolVersion.NONE), true).execute();
            }
        }
        // Dialogs as the sync applies them: a new open one (a survey) is stored and made active (a call's is only cached), one the
        // server closed is closed here and gets its resolve row (the screen's separator) now, unless one is stored.
        for (ConfigRecord dialog : DialogManager.createDialogs(payload)) {
            ConfigRecord cached = controller.dialogManager.loadConfig(dialog.getDialogId());
            if (cached == null && dialog.getState() == DialogState.OPEN) {
                controller.dialogManager.saveCurrentDialog(dialog);
                controller.dialogManager.setActiveDialog(dialog);
                controller.dialogManager.putDialog(dialog);
            } else if (cached != null && cached.getState() != DialogState.CLOSE && dialog.getState() == DialogState.CLOSE) {
                controller.dialogManager.closeDialog(payload, dialog, true).execute();
                controller.formManager.hasResolveMessageAsync(dialog.getDialogId()).then(stored -> {
                    if (!stored) new ConversationCloser(controller).addResolveMessage(payload.targetId, dialog, payload.getCloseReason(), dialog.getEndTimestamp(), true, null);
                }).execute();
            }
        }
        controller.dialogManager.updateDialogsFromServer(payload);
    }

    /**
     * The conversation this device asked for: its placeholder conversation and dialog take the
     * server ids (its stored messages too), the dialog becomes the active one, the messages it held are published and its
     * events are subscribed to. False when no placeholder waits for a conversation.
     */
    private boolean openRequested(ConversationPayload payload) {
        DeferredResult<Conversation> conversation = controller.conversationsManager.createConversationFromServer(payload);
        if (conversation == null) {
            return false;
        }
        conversation.execute();
        DeferredResult<ConfigRecord> dialog = controller.dialogManager.createOfflineDialog(payload);
        if (dialog != null) {
            dialog.then(opened -> {
                controller.formManager.updateMessagesDialogIdAsync(opened.getDialogId(), "TEMP_DIALOG").get();
                controller.dialogManager.setActiveDialog(opened);
                controller.messageEventsManager.flushEvents();
                controller.getUiState().subscribe(controller, payload.brandId, payload.conversationId, opened.getDialogId(),
                        opened.getLastServerSequence(), false);
            }).execute();
        }
        return true;
    }

    private static ConversationPayload parse(JSONObject json, String brandId) throws JSONException {
        ConversationPayload payload = new ConversationPayload();
        payload.brandId = json.optString("brandId", brandId);
        payload.targetId = json.optString("targetId", payload.brandId);
        payload.conversationId = json.getString("conversationId");
        payload.state = ConversationState.valueOf(json.getString("state"));
        payload.ttrType = TtrType.valueOf(json.optString("ttrType", TtrType.NORMAL.name()));
        payload.requestId = json.optLong("requestId", -1);
        payload.startTimestamp = json.optLong("startTimestamp");
        payload.closeTimestamp = json.optLong("closeTimestamp");
        payload.unreadMsgCount = json.optInt("unreadMsgCount");
        payload.source = FetchConversationManager.ConversationSource.UMS;
        if (json.has("closeReason")) {
            payload.closeReason = CloseReason.valueOf(json.getString("closeReason"));
        }
        JSONArray dialogs = json.optJSONArray("dialogs");
        List<ConversationMapper> mappers = new ArrayList<>();
        for (int i = 0; dialogs != null && i < dialogs.length(); i++) {
            mappers.add(new ConversationMapper(dialogs.getJSONObject(i)));
        }
        payload.dialogs = mappers.toArray(new ConversationMapper[0]);
        // The agents and controllers in it, whose profiles the sync requests.
        JSONArray participants = json.optJSONArray("participants");
        for (int i = 0; participants != null && i < participants.length(); i++) {
            JSONObject participant = participants.getJSONObject(i);
            if ("AGENT".equals(participant.optString("role"))) {
                payload.participants.agents.add(participant.getString("id"));
            } else if ("CONTROLLER".equals(participant.optString("role"))) {
                payload.participants.controllers.add(participant.getString("id"));
            }
        }
        return payload;
    }
}
