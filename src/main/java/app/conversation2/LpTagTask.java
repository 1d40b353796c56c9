/*
 * Requests the brand's messaging settings from the LPTag host and stores the auto-messages feature
 * on the brand settings. execute creates a new dispatch queue and retry counter, then runs one
 * LptagRequest. Its callback either reports the result or schedules the same request again after a
 * delay. Every path that ends the task calls onLptagTaskFinished before the listener.
 */
package app.conversation2;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import app.content.DispatchQueue;
import app.conversation.MessageListener;
import app.request2.LptagRequest;
import messaging.ConnectionError;
import messaging.ConnectionEvent;
import logging.Logger;
import session.AccountResolver;
import core.Callback2;
import settings.BrandSettings;
import settings.MessagingSettings;

/**
 * This {@link BaseTask} class is responsible to get AutoMessage feature for the brand.
 */

public class LpTagTask extends BaseTask {

    private LptagRequest lptagRequest = null;
    private DispatchQueue lptagHandler;
    private int retryCount;
    private final AccountResolver dataStore;

    /**
     * Creates {@link LpTagTask} object.
     *
     * @param dataStore {@link AccountResolver} interface to get brand info.
     */
    public LpTagTask(AccountResolver dataStore) {
        this.dataStore = dataStore;
    }


    /**
     * Start executing LPTag task.
     */
    @Override
    public void execute() {
        Logger.INSTANCE.debug("LptagTask", "Running LPTag task...");
        MessageListener.onLptagTaskStarted();
        // A new queue and a zero count on each execute keep retries from an earlier run from
        // carrying over.
        lptagHandler = new DispatchQueue("Lptag");
        retryCount = 0;
        List<String> domains = dataStore.getDomains(brandId);
        String tagHost = dataStore.getString(brandId, "lptag");
        lptagRequest = new LptagRequest(tagHost, brandId, domains, new Callback2<MessagingSettings,Exception>() {

            @Override
            public void onError(final Exception reason) {
                MessageListener.onLptagTaskFinished();
                if (reason instanceof SSLPeerUnverifiedException) {
                    // A certificate failure is reported as such; every other request error fails
                    // the task as a CSDS error.
                    listener.onError(ConnectionEvent.INVALID_CERTIFICATE, ConnectionError.INVALID_CERTIFICATE, reason);
                } else {
                    listener.onError(ConnectionEvent.CSDS, ConnectionError.CSDS, reason);
                }
            }

            @Override
            public void onSuccess(MessagingSettings data) {
                if (data != null) {
                    // A positive maxRetries is treated as a reply without settings; the feature is
                    // only read when it is zero or less.
                    if (data.getMaxRetries() > 0) {
                        // Example: with maxRetries 3 and retryTimeout 2000, the request is
                        // repeated three times, each after a delay of 2000 on the queue, and the
                        // fourth such reply ends in success with the feature left unset.
                        if (retryCount < data.getMaxRetries()) {
                            Logger.INSTANCE.debug("LptagTask", "onSuccess: Need retry. MaxRetries = "
                                    + data.getMaxRetries() + ", current retry = " + retryCount + ", RetryTimeout = " + data.getRetryTimeout());
                            retryCount++;
                            lptagHandler.postWithDelay(() -> retryRequest(), data.getRetryTimeout());
                        } else {
                            Logger.INSTANCE.debug("LptagTask", "Done all retries but still didn't get reply. AutoMessages is off. Return success");
                            MessageListener.onLptagTaskFinished();
                            listener.onSuccess();
                        }
                    } else {
                        BrandSettings brandSettings = dataStore.getBrandSettings(brandId);
                        if (brandSettings != null) {
                            brandSettings.setAutoMessagesFeature(data.getFeatures());
                        }
                        Logger.INSTANCE.debug("LptagTask", "onSuccess: Got AutoMessages feature: " + data.getFeatures());
                        MessageListener.onLptagTaskFinished();
                        listener.onSuccess();
                    }
                } else {
                    Logger.INSTANCE.debug("LptagTask", "onSuccess: No AutoMessages feature received from LPTag");
                    MessageListener.onLptagTaskFinished();
                    listener.onSuccess();
                }
            }

            // Reuses the same request object, so each retry goes to the same host, brand and
            // domains and comes back to this callback.
            private void retryRequest() {
                lptagRequest.execute();
            }
        });
        lptagRequest.execute();
    }

    @Override
    public String getTaskName() {
        return "LptagTask";
    }
}
