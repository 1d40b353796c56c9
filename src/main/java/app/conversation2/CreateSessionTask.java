/*
 * Estimates the offset between the server clock and the device clock for one brand and stores it
 * on the Brand. The task records the send time, sends a GetClock request through TaskScheduler,
 * and on a valid answer subtracts the midpoint of the round trip from the server time. Non-2xx
 * codes, a missing currentTime and transport errors all fail the task with GET_CLOCK.
 */
package app.conversation2;

import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.Brand;
import app.messaging2.BaseRequest;
import messaging.MessagingController;
import messaging.ServiceOperation;
import scheduler.TaskScheduler;

/**
 * Reads the server clock ("GetClock", answer body {currentTime}) and keeps the brand's offset
 * from the device clock.
 */
public class CreateSessionTask extends CallbackTask {
    private final MessagingController controller;

    public CreateSessionTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        // Taken before the request is built, so the round trip covers building, sending and
        // waiting.
        final long sentAt = System.currentTimeMillis();
        // Copied into a local so the anonymous request keeps the brand id it had when execute()
        // started.
        final String brand = brandId;
        BaseRequest request = new BaseRequest() {
            {
                socketUrl = controller.accountResolver.getSocketUrl(brand);
            }

            @Override
            public String getEventName() {
                return "GetClock";
            }

            @Override
            public void populateBody(JSONObject obj) throws JSONException {
                obj.put("body", body);
            }

            @Override
            public void onResponse(int code, JSONObject response) {
                JSONObject answer = response.optJSONObject("body");
                // Integer division keeps the hundreds digit, so any code from 200 to 299 passes
                // and, for example, 404 gives 4 and fails.
                if (code / 100 != 2 || answer == null || !answer.has("currentTime")) {
                    callback.onFailure(ServiceOperation.GET_CLOCK, new Exception("GetClock failed: " + code));
                    return;
                }
                long now = System.currentTimeMillis();
                Brand state = controller.connectionManager.getBrand(brand);
                if (state != null) {
                    // Server time minus the round trip's midpoint, which treats both legs as
                    // equal. Example: sentAt 1000, now 1200, currentTime 5100 gives 5100 - 1100 =
                    // 4000. If the brand is gone, nothing is stored but the task still succeeds.
                    state.setTimeOffset(answer.optLong("currentTime") - (sentAt + now) / 2);
                }
                callback.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                callback.onFailure(ServiceOperation.GET_CLOCK, e);
            }
        };
        TaskScheduler.getInstance().send(request);
    }
}
