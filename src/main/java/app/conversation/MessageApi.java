/*
 * The calls the conversation screen makes for a brand's messages, agents, quick replies and
 * consumer id.
 */
package app.conversation;

import java.util.ArrayList;

import app.database.DeferredResult;

/**
 * What the conversation screen asks of the brand's messages.
 */
public interface MessageApi {
    AgentInfo getAgentInfo(String originatorId);

    /**
     * Returns the load without starting it; the caller chooses execute() or get().
     */
    DeferredResult<ArrayList<CacheEntry>> loadMessagesAsync(MessageManager.QueryType queryType, String id, int limit,
                                                            long maxTimeStamp, long minTimeStamp);

    boolean hasListener();

    void resetQuickRepliesMessageHolder();

    PushRegistry getQuickReplies(String brandId);

    void clearPusherBadge(String brandId);

    void removeCoBrowseMessages();

    /**
     * The query type and id choose which conversation's changes reach the listener.
     */
    void setListener(MessageManager.MessageListener listener, MessageManager.QueryType queryType, String id);

    String getConsumerId(String brandId);

    void removeListener();
}
