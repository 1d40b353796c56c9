package chat.pusher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.request2.BadgeCounterRequest;
import core.Callback2;
import messaging.MessagingController;
import push.PusherManager;

/**
 * Fetches the consumer's unread counts from the pusher (GET .../push/unread, answer
 * {unreadCount, dialogs:{dialogId: count}}). The callback gets the total, or the count of
 * dialogId when one is given; the per-dialog counts are kept for getUnreadCountMapping.
 */
public class UnreadCountCommand {
    private final MessagingController controller;
    private final String brandId;
    private final String dialogId;
    private final Callback2<Integer, Exception> callback;

    public UnreadCountCommand(MessagingController controller, String brandId, String conversationId, String dialogId,
                              Callback2<Integer, Exception> callback) {
        this.controller = controller;
        this.brandId = brandId;
        this.dialogId = dialogId;
        this.callback = callback;
    }

    public static Map<String, Integer> getUnreadCountMapping() {
        return UnreadStateProvider.companion.getMapping();
    }

    public void fetch() {
        String url = PusherManager.url(controller, brandId, "/unread");
        if (url == null) {
            callback.onError(new IllegalStateException("No pusher host for " + brandId));
            return;
        }
        new BadgeCounterRequest(url, controller.accountResolver.getAuthToken(brandId), controller.accountResolver.getTags(brandId),
                new Callback2<String, Exception>() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONObject dialogs = json.optJSONObject("dialogs");
                            Map<String, Integer> counts = new HashMap<>();
                            if (dialogs != null) {
                                for (Iterator<String> it = dialogs.keys(); it.hasNext(); ) {
                                    String id = it.next();
                                    counts.put(id, dialogs.getInt(id));
                                }
                            }
                            UnreadStateProvider.companion.update(counts);
                            Integer count = dialogId == null ? Integer.valueOf(json.optInt("unreadCount")) : counts.get(dialogId);
                            callback.onSuccess(count == null ? 0 : count);
                        } catch (JSONException e) {
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                }).execute();
    }
}
