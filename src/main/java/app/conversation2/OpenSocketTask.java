/*
 * Opens the brand's socket by asking the scheduler to connect with the socket URL, domains and an
 * authorization header built from the stored token. execute never calls the listener itself; it
 * hands listener and a new trace span to the brand's SocketSetup builder, which receives the
 * result. isRetained returns true, unlike the BaseTask default.
 */
package app.conversation2;

import java.util.List;

import app.conversation.MessageListener;
import app.conversation.SocketSetup;
import app.tracing.TraceManager;
import app.tracing.TraceSpan;
import app.tracing.TraceType;
import model.ConnectionParams;
import logging.Logger;
import scheduler.TaskScheduler;
import session.NavigationHandler;
import session.AccountResolver;
import session.DialogActions;

/**
 * Represents task to open socket.
 *
 */
public class OpenSocketTask extends BaseTask {

    private final AccountResolver dataStore;
    private final DialogActions socketFactory;

    /**
     * Creates {@link OpenSocketTask} object.
     *
     * @param dataStore     {@link AccountResolver}
     * @param socketFactory {@link DialogActions}
     */
    public OpenSocketTask(AccountResolver dataStore, DialogActions socketFactory) {
        this.dataStore = dataStore;
        this.socketFactory = socketFactory;
    }

    @Override
    public void execute() {
        MessageListener.onOpenSocketStarted();
        String socketUrl = dataStore.getSocketUrl(brandId);
        List<String> domains = dataStore.getDomains(brandId);
        String authToken = dataStore.getAuthToken(brandId);
        NavigationHandler appConfig = dataStore.getAppConfig();
        Logger.INSTANCE.debug("OpenSocketTask", "Running open socket task. url = " + socketUrl);

        TraceSpan span = TraceManager.INSTANCE.startSpan(TraceType.UMS_OPEN_SOCKET);
        SocketSetup.Builder factory = socketFactory.getSocketSetup(brandId);
        // The listener must be set before execute, since it is passed on here.
        factory.setListener(listener);
        factory.setTraceSpan(span);
        ConnectionParams params = new ConnectionParams(socketUrl, 30000, domains);
        // The header value is jwt, a space and the token; for example, token abc gives jwt abc.
        params.addHeader("Authorization", String.format("jwt %1$s", authToken));
        params.addHeader("Client-Properties", appConfig.getClientProperties());
        Logger.INSTANCE.debug("OpenSocketTask", "execute: connectionParams headers: Authorization, Client-Properties");
        TaskScheduler.getInstance().connect(params);
    }

    @Override
    public String getTaskName() {
        return "OpenSocketTask";
    }

    @Override
    public boolean isRetained() {
        return true;
    }
}
