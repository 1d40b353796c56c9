package chat.pusher;

import app.request2.UnregisterPushRequest;
import app.sdk.PusherMode;
import auth.AuthParams;
import core.Callback2;
import core.Command;
import messaging.MessagingController;
import push.PusherManager;

/**
 * Removes the brand's pusher registration (UnregisterPushRequest). Without force it is skipped,
 * as a success, when the brand has no stored registration.
 */
public class UnregisterPusherCommand implements Command {
    private final MessagingController controller;
    private final String brandId;
    private final String appId;
    private final PusherMode mode;
    private final Callback2<Void, Exception> callback;
    private final boolean force;

    public UnregisterPusherCommand(MessagingController controller, String brandId, String appId) {
        this(controller, brandId, appId, null, null, false);
    }

    public UnregisterPusherCommand(MessagingController controller, String brandId, String appId, PusherMode mode,
                                   Callback2<Void, Exception> callback, boolean force) {
        this.controller = controller;
        this.brandId = brandId;
        this.appId = appId;
        this.mode = mode;
        this.callback = callback;
        this.force = force;
    }

    @Override
    public void execute() {
        String platform = PusherManager.instance.getPlatform(brandId);
        String url = PusherManager.url(controller, brandId, "");
        if ((platform == null && !force) || url == null) {
            if (callback != null) callback.onSuccess(null);
            return;
        }
        AuthParams params = controller.accountResolver.getAuthParams(brandId);
        new UnregisterPushRequest(url, PusherManager.instance.getConsumerId(brandId), appId, platform,
                params == null ? null : params.getAuthMode().name(), controller.accountResolver.getTags(brandId))
                .setAgentType(mode)
                .setCallback(new Callback2<Void, Exception>() {
                    @Override
                    public void onSuccess(Void value) {
                        PusherManager.instance.onUnregistered(brandId);
                        if (callback != null) callback.onSuccess(null);
                    }

                    @Override
                    public void onError(Exception e) {
                        if (callback != null) callback.onError(e);
                    }
                }).execute();
    }
}
