package chat.pusher;

import app.request2.PushRequest;
import auth.AuthParams;
import core.Callback2;
import core.Command;
import messaging.MessagingController;
import push.ParticipantInfo;
import push.PusherManager;

/**
 * Registers the device's push token for the brand's consumer with the pusher (PushRequest).
 * A token already registered in this run is not sent again. Before the brand's first connection (no pusher host or
 * no consumer token yet) the registration is kept and runs once the brand connects.
 */
public class RegisterPusherCommand implements Command {
    private final MessagingController controller;
    private final String brandId;
    private final String token;
    private final String appId;
    private final ParticipantInfo participant;
    private final AuthParams authParams;
    private final Callback2<Void, Exception> callback;

    public RegisterPusherCommand(MessagingController controller, String brandId, String token, String appId,
                                 ParticipantInfo participant, AuthParams authParams, Callback2<Void, Exception> callback) {
        this.controller = controller;
        this.brandId = brandId;
        this.token = token;
        this.appId = appId;
        this.participant = participant;
        this.authParams = authParams;
        this.callback = callback;
    }

    @Override
    public void execute() {
        if (PusherManager.instance.isRegistered(brandId, token)) {
            if (callback != null) callback.onSuccess(null);
            return;
        }
        String url = PusherManager.url(controller, brandId, "");
        if (url == null || controller.accountResolver.getAuthToken(brandId) == null) {
            PusherManager.instance.keepUntilConnected(brandId, this::execute);
            return;
        }
        String platform = participant.name();
        String consumerId = controller.storage.getConsumerId(brandId);
        new PushRequest(url, consumerId, appId, token,
                controller.accountResolver.getAuthToken(brandId), platform,
                authParams == null ? null : authParams.getAuthMode().name(),
                controller.accountResolver.getTags(brandId), true)
                .setCallback(new Callback2<Void, Exception>() {
                    @Override
                    public void onSuccess(Void value) {
                        PusherManager.instance.onRegistered(brandId, token, platform, consumerId);
                        if (callback != null) callback.onSuccess(null);
                    }

                    @Override
                    public void onError(Exception e) {
                        if (callback != null) callback.onError(e);
                    }
                }).execute();
    }
}
