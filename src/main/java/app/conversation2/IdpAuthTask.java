package app.conversation2;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.callback.ConsumerCallback;
import app.conversation.DeviceRecord;
import app.content.FileStorage;
import app.conversation.MessageListener;
import app.consumer.PreferenceStore;
import app.failure.ErrorInfo;
import auth.AuthMode;
import auth.AuthParams;
import errors.codes.ErrorCode;
import model.Consumer;
import messaging.ConnectionError;
import messaging.ConnectionEvent;
import messaging.ServiceHolder;
import logging.Logger;
import session.AccountResolver;
import core.AppContext;
import conversation.ConversationManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the Idp task to get Idp JWT for brand.
 */
public class IdpAuthTask extends BaseTask {

    private String idpName;
    private AccountResolver brandStore;
    private final FileStorage sessionStore;

    /**
     * Creates {@link IdpAuthTask} object.
     *
     * @param dataStore         {@link AccountResolver} to get authentication and device details required for IDP task execution.
     * @param fileStorage {@link FileStorage} to store consumer id.
     * @param idpName           idp service name.
     */
    public IdpAuthTask(AccountResolver dataStore, FileStorage fileStorage, String idpName) {
        this.idpName = idpName;
        brandStore = dataStore;
        sessionStore = fileStorage;
    }

    /**
     * Called if the consumer is unknown to the backend server.
     * If the current consumer is not verified it should be removed.
     * The eventual consumer for the app will be received during authorization.
     */
    private void handleUnauthorized() {
        Consumer consumer = AppContext.instance.getConsumerManager().getConsumer();
        // Only an unauthenticated consumer is removed; a null consumer or any other auth mode
        // leaves storage as it is.
        if (consumer != null && consumer.getAuthParams().getAuthMode().equals(AuthMode.UN_AUTH)) {
            sessionStore.removeConsumer(consumer.getId());
        }
    }

    /**
     * Gets IDP host either from brand info or app config data.
     *
     * @return Idp Host
     */
    private String resolveIdpUrl() {
        // Lookup order: brand value, then app preference, then a host derived from the messaging
        // domain.
        String idpHost = brandStore.getString(brandId, "idp");
        if (TextUtils.isEmpty(idpHost)) {
            idpHost = PreferenceStore.getInstance().getString("idp", brandId, null);
        }
        if (TextUtils.isEmpty(idpHost)) {
            String msgDomain = brandStore.getString(brandId, "asyncMessagingEnt");
            // Only the first "msg" is replaced, so a host beginning "msg." becomes one beginning
            // "idp.".
            idpHost = msgDomain.replaceFirst("msg", "idp");
        }
        return idpHost;
    }

    /**
     * Updates {@link DeviceRecord} once authentication response received.
     */
    private void finishIdpAuth() {
        DeviceRecord deviceRecord = brandStore.getDeviceRecord(brandId);
        if (deviceRecord != null) {
            // The record is marked active first and then inactive again when the brand has no
            // active conversation, so it ends active only while one exists.
            deviceRecord.markActive();
            boolean hasActiveConversation = ConversationManager.getInstance().hasActiveConversation(brandId);
            if (!hasActiveConversation) deviceRecord.markInactive();
        }
        MessageListener.onIdpTaskFinished();
        listener.onSuccess();
    }

    /**
     * Stores the result of the consumer useCase from the server.
     *
     * @param oldConsumer The old consumer.
     * @param newConsumer The new consumer.
     */
    private void storeAuthResult(Consumer oldConsumer, Consumer newConsumer) {
        String newConsId = newConsumer.getId();
        String cleared = oldConsumer.getId();
        // Closes the conversation held under the old consumer id, passing the new id as well.
        ServiceHolder.getInstance().getService().closeConversation(brandId, cleared, newConsId);
    }

    /**
     * Start executing the Idp task.
     */
    @Override
    public void execute() {
        Logger logger = Logger.INSTANCE;
        logger.debug("IdpTask", "Running IDP task...");
        MessageListener.onIdpTaskStarted();
        //   create IDP Request Body from Brand AuthParams
        AuthParams authParams = brandStore.getAuthParams(brandId);
        // With no auth params no request is sent, and the listener gets onError with a
        // NullPointerException.
        if (authParams == null) {
            String msg = "getLPAuthenticationParams: getLPAuthenticationParams returns null for brand with id: " + brandId;
            logger.error("IdpTask", ErrorCode.ERR_000000C7, msg);
            listener.onError(ConnectionEvent.IDP, ConnectionError.IDP, new NullPointerException("Auth of defined brand id: " + brandId + " is null"));
            return;
        } else if (AppContext.instance.getConsumerManager().getConsumer() != null &&
                (authParams.getAuthMode() == AuthMode.SIGN_UP || AppContext.instance.getConsumerManager().isAuthPending())) {
            // An existing consumer that is signing up or has auth pending skips the request and
            // finishes at once; the pending flag is cleared before that.
            AppContext.instance.getConsumerManager().clearAuthPending();
            finishIdpAuth();
            logger.debug("IdpTask", "Not sending Idp request -> mark IdpTask completed");
            return;
        }

        List<String> domains = brandStore.getDomains(brandId);
        DeviceRecord deviceRecord = brandStore.getDeviceRecord(brandId);
        String deviceId = deviceRecord == null ? null : deviceRecord.getDeviceId();
        String deviceToken = deviceRecord == null ? null : deviceRecord.getDeviceToken();
        // wasUnauthorized is also passed to authenticate, and the unverified consumer is removed
        // before the request goes out.
        boolean wasUnauthorized = deviceRecord != null && deviceRecord.isUnauthorized();
        if (wasUnauthorized) {
            handleUnauthorized();
        }

        // The device token is kept when the record is unauthorized, missing, has no auth info or
        // has a non-empty auth token; only a record with auth info and an empty token sends null.
        if (wasUnauthorized || deviceRecord == null || deviceRecord.getAuthInfo() == null || !TextUtils.isEmpty(deviceRecord.getAuthInfo().getAuthToken())) {
            deviceToken = deviceToken;
        } else {
            deviceToken = null;
        }
        AppContext.instance.getConsumerManager().authenticate(authParams, resolveIdpUrl(), idpName, domains, deviceId, deviceToken, wasUnauthorized, new ConsumerCallback() {
            @Override
            public void onAuthFailed(@NotNull ErrorInfo error) {
                // Only a non-null error reaches the listener, with its failure reason and
                // exception.
                if (error != null) {
                    Logger.INSTANCE.debug("IdpTask", "onAuthFailed: error: " + error.toString());
                    listener.onFailureDetails(ConnectionEvent.IDP, ConnectionError.IDP, error.getFailureReason(), error.getException());
                }
            }

            @Override
            public void onConsumerSwap(@NotNull Consumer oldConsumer, @NotNull Consumer newConsumer) {
                // Order: close the old consumer's conversation, drop its record, store the new id
                // for this brand, then finish.
                storeAuthResult(oldConsumer, newConsumer);
                sessionStore.removeConsumer(oldConsumer.getId());
                sessionStore.storeConsumerId(brandId, newConsumer.getId());
                finishIdpAuth();
            }

            @Override
            public void onAuthSuccess(@NonNull Consumer consumer) {
                Logger.INSTANCE.debug("IdpTask", "onAuthSuccess: Consumer: " + Logger.INSTANCE.describe(consumer));
                sessionStore.storeConsumerId(brandId, consumer.getId());
                finishIdpAuth();
            }

        });
    }

    @Override
    public String getTaskName() {
        return "IdpTask";
    }
}
