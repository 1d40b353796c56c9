/*
 * Implements each MessageManager.MessageListener callback, most of them with an empty body that
 * ignores its arguments. Only getMessagesLimit and onMessageAction produce any output.
 */
package app.conversation;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.welcome.MessageAction;

/**
 * The listener of the messages while no screen listens: it drops every change, and reports a
 * message action as done without success.
 */
class DefaultMessageListener implements MessageManager.MessageListener {
    /**
     * Range, history and item callbacks discard their arguments, so nothing passed here is kept.
     */
    @Override public void onUpdateMessages(long from, long to) {}
    @Override public void onDialogMessagesCleared(String dialogId) {}
    /**
     * Any caller reading the limit gets 0.
     */
    @Override public int getMessagesLimit() { return 0; }
    @Override public void onAgentDetailsChanged(AgentInfo agentInfo) {}
    @Override public void onClosedConversationsCleared(String targetId) {}
    @Override public void onStatusChanged(boolean status) {}
    /**
     * Both callback methods are called, onResult(false) first and onComplete after it, so a caller
     * sees the failed result before the completion signal.
     */
    @Override public void onMessageAction(@NonNull CacheEntry item, @NonNull MessageAction action, @NonNull ResultCallback callback) {
        callback.onResult(false);
        callback.onComplete();
    }
    @Override public void onMessageChanged(CacheEntry item) {}
    @Override public void onMessageAdded(CacheEntry item) {}
    @Override public void onFileAdded(String eventId, long rowId, FileMessage file) {}
    @Override public void onInitialMessagesLoaded(ArrayList<CacheEntry> items) {}
    @Override public void onAddWelcomeMessage() {}
    @Override public void onMessageInserted(CacheEntry item) {}
    @Override public void onHistoryFetched(List<CacheEntry> items) {}
    @Override public void onWelcomeMessageReplaced(String dialogId, CacheEntry item) {}
    @Override public void onQueryMessagesResult(long from, long to) {}
    @Override public void onHistoryUnavailable() {}
    @Override public void onAllMessagesCleared(String brandId) {}
    @Override public void onMessageTimestampUpdated(String eventId, long timeStamp) {}
    @Override public void onMessageSendFailed(int messageResId) {}
    @Override public void onHistoryAvailable() {}
}
