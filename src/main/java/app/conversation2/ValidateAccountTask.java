package app.conversation2;

import messaging.MessagingController;
import messaging.ServiceOperation;

/**
 * Checks that the brand still has its account and device record before the history sync.
 */
public class ValidateAccountTask extends CallbackTask {
    private final MessagingController controller;

    public ValidateAccountTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        if (!controller.accountResolver.hasAccount(brandId) || controller.accountResolver.getDeviceRecord(brandId) == null) {
            callback.onFailure(ServiceOperation.GET_USER, new IllegalStateException("No account for brand " + brandId));
            return;
        }
        callback.onSuccess();
    }
}
