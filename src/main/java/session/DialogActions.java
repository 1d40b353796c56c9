/*
 * Keeps one Brand per brand id in the brands map and drives it through a list of tasks: runSteps
 * starts each task, and that task's StepListener starts the next one only on success. The running
 * flag gates every connect call, so startService must run before any brand can connect, and
 * stopService clears the flag and disconnects each brand. The setups map holds the SocketSetup
 * currently registered with TaskScheduler under the brand's socket URL. Deliberate closes, failed
 * steps and lost sockets all go through closeSocket, fail or onSocketClosed, and the last two hand
 * over to retryLater.
 */
package session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import android.content.Context;

import app.call.InitAmsSessionCommand;
import app.conversation.Brand;
import app.conversation.SocketSetup;
import app.conversation2.AccdnConnectorsTask;
import app.conversation2.BaseTask;
import app.conversation2.CloseSocketTask;
import app.conversation2.ConcurrentTasks;
import app.conversation2.CsdsTask;
import app.conversation2.FetchConfigTask;
import app.conversation2.IdpAuthTask;
import app.conversation2.LpTagTask;
import app.conversation2.OpenSocketTask;
import app.conversation2.TaskListener;
import app.tracing.TraceManager;
import completion.CompletionCallback;
import core.AppContext;
import core.Callback2;
import pinning.NetworkUtils;
import push.PusherManager;
import errors.auth.ErrorKind;
import logging.Logger;
import messaging.ConnectionError;
import messaging.ConnectionEvent;
import messaging.MessagingController;
import scheduler.TaskScheduler;
import sockets.SocketState;

/**
 * Per-brand connection state machine. connect runs, one after the other: CSDS lookup; config,
 * tag and connector lookups together; IDP auth; socket open; then the session tasks
 * (InitAmsSessionCommand). A failure reports onConnectionError and, while the brand is active,
 * retries after a pause. disconnect closes the socket (CloseSocketTask).
 */
public class DialogActions {
    private static final String TAG = "DialogActions";
    /**
     * retryLater schedules a reconnect only while brand.nextRetry() returns at most 3, and
     * startSession's resetRetries restores the allowance after a full success.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * The same fixed 5 second pause comes before every scheduled reconnect, whatever the retry
     * count.
     */
    private static final long RETRY_DELAY_MS = 5000;

    private final MessagingController controller;
    /**
     * Entries are created by prepareBrand and removed only by clearBrand or stopService.
     */
    private final Map<String, Brand> brands = new ConcurrentHashMap<>();
    /**
     * Holds the setup registered with TaskScheduler, so it can be unregistered when getSocketSetup
     * replaces it or the socket closes.
     */
    private final Map<String, SocketSetup> setups = new ConcurrentHashMap<>();
    /**
     * Volatile because scheduled retries and background closes read it as well as direct callers.
     */
    private volatile boolean running;

    public DialogActions(MessagingController controller) {
        this.controller = controller;
    }

    public void startService() {
        running = true;
    }

    public void stopService() {
        running = false;
        // Iterates a snapshot of the ids, and the map is emptied only after every brand has been
        // asked to disconnect.
        for (String brandId : new ArrayList<>(brands.keySet())) {
            disconnect(brandId);
        }
        brands.clear();
    }

    public void prepareBrand(String brandId) {
        // Idempotent: an existing Brand keeps its flags, tokens and retry count.
        brands.computeIfAbsent(brandId, Brand::new);
    }

    public void startBrand(String brandId) {
        prepareBrand(brandId);
        // The brand is marked active before connecting, so a failure in this connect can be
        // retried by retryLater.
        getBrand(brandId).setActive(true);
        connect(brandId, false);
    }

    public void stopBrand(String brandId) {
        Brand brand = getBrand(brandId);
        if (brand != null) {
            // Inactive first, so retryLater schedules no further reconnects for this brand.
            brand.setActive(false);
        }
        disconnect(brandId);
    }

    /** A brand still connecting stays: the consumer swap that clears it (IdpAuthTask) happens inside that connect. */
    public void clearBrand(String brandId) {
        Brand brand = getBrand(brandId);
        if (brand != null && brand.isConnecting()) {
            return;
        }
        disconnect(brandId);
        brands.remove(brandId);
    }

    public void handleForeground(String brandId) {
        prepareBrand(brandId);
        Brand brand = getBrand(brandId);
        // Moving the token makes any close that handleBackground scheduled and that has not run
        // yet skip its work.
        brand.nextBackgroundToken();
        brand.setActive(true);
        connect(brandId, false);
    }

    /**
     * The socket stays open for delayMs, then closes unless the brand came back to the foreground.
     */
    public void handleBackground(String brandId, long delayMs) {
        Brand brand = getBrand(brandId);
        if (brand == null) {
            return;
        }
        // The scheduled close acts only if the token still equals this value, so a later
        // handleForeground or handleBackground call that moves it cancels this close.
        final int token = brand.nextBackgroundToken();
        // A negative delay is clamped to 0.
        TaskScheduler.schedule(() -> {
            if (brand.getBackgroundToken() == token) {
                brand.setActive(false);
                disconnect(brandId);
            }
        }, Math.max(0, delayMs));
    }

    public Brand getBrand(String brandId) {
        return brandId == null ? null : brands.get(brandId);
    }

    public boolean isConnected(String brandId) {
        Brand brand = getBrand(brandId);
        return brand != null && brand.isConnected();
    }

    public boolean isSocketReady(String brandId) {
        // Needs both the brand's own connected flag and TaskScheduler's state for the URL rebuilt
        // from the current asyncMessagingEnt host.
        return isConnected(brandId)
                && TaskScheduler.getInstance().getSocketState(controller.accountResolver.getSocketUrl(brandId)) == SocketState.OPEN;
    }

    public boolean isReachable(String brandId) {
        // The brand id is ignored, and only the device's network state is checked.
        return NetworkUtils.isConnected();
    }

    public boolean isBrandActive(String brandId) {
        Brand brand = getBrand(brandId);
        return brand != null && brand.isActive();
    }

    public long getTimeOffset(String brandId) {
        Brand brand = getBrand(brandId);
        return brand == null ? 0 : brand.getTimeOffset();
    }

    public SocketSetup.Builder getSocketSetup(String brandId) {
        SocketSetup.Builder builder = new SocketSetup.Builder();
        SocketSetup setup = new SocketSetup(builder, this, brandId);
        String url = controller.accountResolver.getSocketUrl(brandId);
        // The previous setup is unregistered under the current URL before the new one is
        // registered, so the old listener stops getting events for this brand.
        SocketSetup old = setups.put(brandId, setup);
        if (old != null) {
            TaskScheduler.getInstance().unregisterListener(url, old);
        }
        TaskScheduler.getInstance().registerListener(url, setup);
        return builder;
    }

    public void onSocketOpen(String brandId) {
        Brand brand = getBrand(brandId);
        if (brand != null) {
            // Connecting stays true until startSession succeeds, so connect calls made in between
            // return early.
            brand.setConnected(true);
        }
    }

    public void onSocketClosed(String brandId, SocketSetup setup) {
        TaskScheduler.getInstance().unregisterListener(controller.accountResolver.getSocketUrl(brandId), setup);
        // The two-argument remove drops the entry only if it still maps to this setup, so a late
        // close from an older setup leaves a newer one in place.
        setups.remove(brandId, setup);
        Brand brand = getBrand(brandId);
        // Only a socket the brand still counted as connected is a loss that gets retried, because
        // closeSocket clears the flag before any deliberate close.
        if (brand != null && brand.isConnected()) {
            brand.setConnected(false);
            controller.getChatStateManager().setNotificationsEnabled(false);
            controller.agentProfileSender.setAvailability(false);
            retryLater(brand);
        }
    }

    public void onConnectionError(String brandId, ConnectionError error, Throwable t) {
        Logger.INSTANCE.warn(TAG, "Connection error for " + brandId + ": " + error + " " + t);
    }

    /**
     * The callback runs once every brand's socket is closed.
     */
    public void addCompletionCallback(CompletionCallback callback) {
        List<String> open = new ArrayList<>();
        for (Brand brand : brands.values()) {
            if (brand.isConnected() || brand.isConnecting()) {
                open.add(brand.getBrandId());
            }
        }
        if (open.isEmpty()) {
            callback.onComplete();
            return;
        }
        // The count sits in an array so the lambdas can decrement it, under its lock; with two
        // open brands, the callback runs when the second close reports.
        final int[] left = {open.size()};
        for (String brandId : open) {
            // Each brand is marked inactive first, so these closes start no retries.
            getBrand(brandId).setActive(false);
            // thenOnError is true, so a failed close still counts down and does not hold back the
            // callback.
            closeSocket(brandId, () -> {
                synchronized (left) {
                    if (--left[0] == 0) {
                        callback.onComplete();
                    }
                }
            }, true);
        }
    }

    public void connect(String brandId, boolean force) {
        if (!running) {
            return;
        }
        prepareBrand(brandId);
        Brand brand = getBrand(brandId);
        synchronized (brand) {
            // The check and the set happen under the brand's lock, so two concurrent calls cannot
            // both start the steps; force overrides only an existing connection, never one in
            // progress.
            if (brand.isConnecting() || (brand.isConnected() && !force)) {
                // Already connected: the call that asked for the connection has its answer.
                if (!brand.isConnecting()) TraceManager.INSTANCE.endTrace();
                return;
            }
            brand.setConnecting(true);
        }
        // A forced reconnect first closes the open socket and starts the steps from the close's
        // success callback.
        if (brand.isConnected()) {
            closeSocket(brandId, () -> runSteps(brand, connectSteps(brandId), 0));
        } else {
            runSteps(brand, connectSteps(brandId), 0);
        }
    }

    public void disconnect(String brandId) {
        Brand brand = getBrand(brandId);
        // Idle brands are skipped, so no CloseSocketTask runs for them.
        if (brand != null && (brand.isConnected() || brand.isConnecting())) {
            closeSocket(brandId, null);
        }
    }

    private void closeSocket(String brandId, Runnable then) {
        closeSocket(brandId, then, false);
    }

    /**
     * When thenOnError is false, then runs only after a successful close, and a failed close goes
     * through fail like any failed step.
     */
    private void closeSocket(String brandId, Runnable then, boolean thenOnError) {
        Brand brand = getBrand(brandId);
        if (brand != null) {
            // The flag is cleared before the close, so onSocketClosed does not count this close as
            // a loss.
            brand.setConnected(false);
        }
        controller.getChatStateManager().setNotificationsEnabled(false);
        controller.agentProfileSender.setAvailability(false);
        SocketSetup setup = setups.remove(brandId);
        if (setup != null) {
            TaskScheduler.getInstance().unregisterListener(controller.accountResolver.getSocketUrl(brandId), setup);
        }
        CloseSocketTask task = new CloseSocketTask(controller.accountResolver);
        task.setBrandId(brandId);
        task.setListener(new StepListener(brand, () -> {
            if (brand != null) {
                brand.setConnecting(false);
            }
            if (then != null) {
                then.run();
            }
        }) {
            @Override
            public void onError(ConnectionEvent event, ConnectionError error, Exception e) {
                super.onError(event, error, e);
                if (thenOnError && then != null) {
                    then.run();
                }
            }
        });
        task.execute();
    }

    private List<BaseTask> connectSteps(String brandId) {
        AccountResolver accounts = controller.accountResolver;
        Context context = AppContext.instance.getContext();
        // A new group is built for each connect, and each lookup task is attached to it before it
        // runs.
        ConcurrentTasks lookups = new ConcurrentTasks();
        // The lookups' results are shared by every task: a failed connect's lookups must not run again with these.
        lookups.clearResults();
        lookups.onAttached(new FetchConfigTask(accounts));
        lookups.onAttached(new LpTagTask(accounts));
        lookups.onAttached(new AccdnConnectorsTask(accounts));
        List<BaseTask> steps = new ArrayList<>();
        steps.add(new CsdsTask(context, accounts, brandId));
        steps.add(lookups);
        steps.add(new IdpAuthTask(accounts, controller.storage, "idp"));
        steps.add(new OpenSocketTask(accounts, this));
        return steps;
    }

    /**
     * Each step's success calls this with the next index, and index equal to the size means all
     * steps succeeded; with connectSteps' four tasks, indexes 0 to 3 run CsdsTask, the lookups,
     * IdpAuthTask and OpenSocketTask, and index 4 starts the session.
     */
    private void runSteps(Brand brand, List<BaseTask> steps, int index) {
        if (index == steps.size()) {
            startSession(brand);
            return;
        }
        BaseTask task = steps.get(index);
        task.setBrandId(brand.getBrandId());
        task.setListener(new StepListener(brand, () -> {
            if (task instanceof ConcurrentTasks) {
                // The lookup group's shared results are cleared as soon as the group succeeds,
                // before IdpAuthTask runs.
                task.clearResults();
            }
            runSteps(brand, steps, index + 1);
        }));
        task.execute();
    }

    private void startSession(Brand brand) {
        new InitAmsSessionCommand(controller, brand.getBrandId(), new Callback2<Object, Throwable>() {
            @Override
            public void onSuccess(Object value) {
                brand.setConnecting(false);
                // The retry count starts over only after a full session start, not after a socket
                // merely opens.
                brand.resetRetries();
                Logger.INSTANCE.debug(TAG, "Connected: " + brand.getBrandId());
                // Online again: what was written offline goes out, and what stayed pending is resent.
                controller.getChatStateManager().setNotificationsEnabled(true);
                controller.getChatStateManager().processOfflineMessagesAsync();
                controller.formManager.resendAllPendingMessages(brand.getBrandId());
                // The host hears of the connection (LP_ON_CONNECTION_CHANGED).
                controller.agentProfileSender.setAvailability(true);
                // A push registration made before the connection goes out; the call that asked for it ends its trace.
                PusherManager.instance.onConnected(brand.getBrandId());
                TraceManager.INSTANCE.endTrace();
            }

            @Override
            public void onError(Throwable t) {
                // A failed session start takes the same path as a failed step.
                fail(brand, ConnectionError.UNKNOWN, t);
            }
        }).execute();
    }

    private void fail(Brand brand, ConnectionError error, Throwable t) {
        // Connecting is cleared first, so the retry's connect call is not turned away as already
        // in progress.
        brand.setConnecting(false);
        TraceManager.INSTANCE.endTrace();
        onConnectionError(brand.getBrandId(), error, t);
        // A socket that opened before a later step failed is closed before any retry.
        if (brand.isConnected()) {
            closeSocket(brand.getBrandId(), null);
        }
        retryLater(brand);
    }

    private void retryLater(Brand brand) {
        // A retry needs the service running, the brand active and nextRetry() at most MAX_RETRIES;
        // otherwise the brand stays down until connect is called again.
        if (running && brand.isActive() && brand.nextRetry() <= MAX_RETRIES) {
            TaskScheduler.schedule(() -> connect(brand.getBrandId(), false), RETRY_DELAY_MS);
        }
    }

    /**
     * Moves on to the next step on success; a failure ends the run.
     */
    private class StepListener implements TaskListener {
        /**
         * Null when closeSocket runs for an unknown brand, and then failures are not passed on to
         * fail.
         */
        private final Brand brand;
        private final Runnable next;

        StepListener(Brand brand, Runnable next) {
            this.brand = brand;
            this.next = next;
        }

        @Override
        public void onSuccess() {
            next.run();
        }

        @Override
        public void onFailureDetails(ConnectionEvent event, ConnectionError error, ErrorKind kind, Exception e) {
            // The ErrorKind is dropped, and detailed failures take the same path as onError.
            onError(event, error, e);
        }

        @Override
        public void onError(ConnectionEvent event, ConnectionError error, Exception e) {
            if (brand != null) {
                fail(brand, error, e);
            }
        }

        @Override
        public void onFinished(boolean succeeded) {
        }
    }
}
