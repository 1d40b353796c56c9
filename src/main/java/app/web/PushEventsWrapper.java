package app.web;

import com.urbanairship.push.PushMessage;

/** The push the user last opened (the push receiver sets it), kept until the main screen handles it. */
public class PushEventsWrapper {
    private PushMessage pushMessage;

    public PushMessage getPushMessage() {
        PushMessage message = pushMessage;
        pushMessage = null;
        return message;
    }

    public PushMessage getLastPushMessage() {
        return pushMessage;
    }

    public void setLastPushMessage(PushMessage pushMessage) {
        this.pushMessage = pushMessage;
    }
}
