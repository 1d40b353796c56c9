/*
 * Keeps one Connection per socket URL, each acting as an OkHttp WebSocket listener with its own
 * state. send files a request under its id in pending, then either writes it or parks it in the
 * connection's waiting list until onOpen flushes it. An answer frame is matched by reqId and
 * removed from pending. A close or failure errors every request the connection still holds.
 * Listeners registered per URL hear each state change, and one single-thread executor runs both
 * background tasks and connect timeouts.
 */
package scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.messaging2.BaseRequest;
import app.network.OkHttpClientHolder;
import logging.Logger;
import model.ConnectionParams;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import responses.ResponseHandler;
import socketevents.SocketStateListener;
import sockets.SocketState;

/**
 * The socket manager: one OkHttp WebSocket per URL. Outgoing requests are JSON frames (see
 * BaseRequest); an incoming frame with "reqId" answers a pending request, any other is dispatched
 * by its "type" to the registered ResponseHandlers. The static schedule methods run plain
 * background work.
 */
public class TaskScheduler {
    private static final String TAG = "TaskScheduler";
    /**
     * getInstance and instance both return this same object.
     */
    private static final TaskScheduler INSTANCE = new TaskScheduler();
    /**
     * A single thread, so scheduled tasks, including each connect timeout, run one at a time in
     * submission order.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    /**
     * Keyed by URL. connect replaces an entry that is neither open nor connecting, and the
     * replaced Connection then stops reporting to the URL's listeners.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, List<SocketStateListener>> listeners = new ConcurrentHashMap<>();
    /**
     * Requests awaiting an answer, keyed by request id. Whichever path removes an entry, answer or
     * error, is the one that reports it, so each request is reported once.
     */
    private final Map<Long, BaseRequest> pending = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so onMessage can iterate while handlers are being added. Handlers are asked
     * in registration order.
     */
    private final List<ResponseHandler> handlers = new CopyOnWriteArrayList<>();

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public static TaskScheduler instance() {
        return INSTANCE;
    }

    public static void schedule(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void schedule(Runnable task, long delayMs) {
        EXECUTOR.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Registers a handler for incoming messages that answer no request.
     */
    public void schedule(ResponseHandler handler) {
        handlers.add(handler);
    }

    /**
     * schedule, post and enqueue all behave exactly like send.
     */
    public void schedule(BaseRequest request) {
        send(request);
    }

    public void post(BaseRequest request) {
        send(request);
    }

    public void enqueue(BaseRequest request) {
        send(request);
    }

    /**
     * Sends now when the socket of the request is open; otherwise the request waits for it.
     */
    public void send(BaseRequest request) {
        String url = request.getSocketUrl();
        Connection connection = url == null ? null : connections.get(url);
        // Without a connection, the request fails at once and is never put in pending.
        if (connection == null) {
            request.onError(new IllegalStateException("No socket for " + url));
            return;
        }
        // Added before the state check, so a request that lands in waiting is already pending and
        // end() can fail it.
        pending.put(request.getRequestId(), request);
        boolean dead;
        synchronized (connection) {
            dead = connection.state == SocketState.CLOSED || connection.state == SocketState.ERROR;
            // INIT, CONNECTING and CLOSING all park the request; a CLOSING connection then ends
            // and fails it along with the rest of waiting. The check and the add share the lock
            // with onOpen and end, so a parked request is either flushed by onOpen or failed by
            // end.
            if (!dead && connection.state != SocketState.OPEN) {
                connection.waiting.add(request);
                return;
            }
        }
        if (dead) {
            // Conditional remove: if another path has already removed this request, no second
            // error is sent.
            if (pending.remove(request.getRequestId(), request)) {
                request.onError(new IllegalStateException("Socket closed"));
            }
            return;
        }
        write(connection, request);
    }

    public void connect(ConnectionParams params) {
        String url = params.getUrl();
        Connection old = connections.get(url);
        // An open or connecting socket is kept. Its current state is reported again to the URL's
        // listeners, so a newly registered listener learns it.
        if (old != null && (old.state == SocketState.OPEN || old.state == SocketState.CONNECTING)) {
            setState(url, old, old.state);
            return;
        }
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        Connection connection = new Connection(url);
        // Registered before the socket opens, so send() can already park requests on it.
        connections.put(url, connection);
        setState(url, connection, SocketState.CONNECTING);
        connection.socket = OkHttpClientHolder.openWebSocket(builder.build(), connection);
        // For example, with getTimeout() of 10000, a connection still CONNECTING after 10 s is
        // cancelled and ends as ERROR. One that opened or ended sooner is left alone.
        schedule(() -> {
            if (connection.state == SocketState.CONNECTING) {
                connection.socket.cancel();
                connection.fail(new Exception("Socket open timed out"));
            }
        }, params.getTimeout());
    }

    public void disconnect(String url) {
        Connection connection = connections.get(url);
        if (connection == null || connection.socket == null) {
            return;
        }
        setState(url, connection, SocketState.CLOSING);
        // WebSocket.close returns false when the socket is already closing or closed, and then no
        // onClosed may follow. In that case the connection is ended here as CLOSED.
        if (!connection.socket.close(1000, "disconnect")) {
            connection.closed();
        }
    }

    public SocketState getSocketState(String url) {
        Connection connection = url == null ? null : connections.get(url);
        // An unknown or null URL reads as INIT.
        return connection == null ? SocketState.INIT : connection.state;
    }

    public void registerListener(String url, SocketStateListener listener) {
        // Copy-on-write lists let a listener unregister while a notification is running.
        listeners.computeIfAbsent(url, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregisterListener(String url, SocketStateListener listener) {
        List<SocketStateListener> list = listeners.get(url);
        if (list != null) {
            list.remove(listener);
        }
    }

    private void write(Connection connection, BaseRequest request) {
        // Added to sent before writing, so a close that races the write still finds and fails the
        // request.
        connection.sent.add(request);
        try {
            // OkHttp's send returns false when it will not queue the frame, for example after a
            // close has started. toFrame can throw JSONException while building the body.
            if (!connection.socket.send(request.toFrame())) {
                pending.remove(request.getRequestId());
                request.onError(new IllegalStateException("Socket closed"));
            }
        } catch (JSONException e) {
            pending.remove(request.getRequestId());
            request.onError(e);
        }
    }

    /**
     * Listeners are called on whichever thread changes the state, either OkHttp's listener thread
     * or the caller's.
     */
    private void setState(String url, Connection connection, SocketState state) {
        connection.state = state;
        List<SocketStateListener> list = listeners.get(url);
        if (list != null) {
            for (SocketStateListener listener : list) {
                listener.onStateChanged(state);
            }
        }
    }

    private void onMessage(Connection from, String text) {
        try {
            JSONObject message = new JSONObject(text);
            if (message.has("reqId")) {
                // An unknown or already answered reqId is ignored. code defaults to 200 when
                // absent, so an answer without a code counts as success for requests that check
                // code/100.
                BaseRequest request = pending.remove(message.getLong("reqId"));
                if (request != null) {
                    from.sent.remove(request);
                    request.onResponse(message.optInt("code", 200), message);
                }
                return;
            }
            // A missing type reads as the empty string. A message that no handler accepts is
            // dropped.
            String type = message.optString("type");
            for (ResponseHandler handler : handlers) {
                if (handler.dispatch(type, message)) {
                    return;
                }
            }
        } catch (JSONException e) {
            // A JSONException thrown by a handler also lands here, so one bad message is logged
            // and the socket keeps receiving.
            Logger.INSTANCE.warn(TAG, "Bad socket message: " + e.getMessage());
        }
    }

    private class Connection extends WebSocketListener {
        final String url;
        /**
         * Guarded by synchronized(this). Holds requests sent before the socket opened.
         */
        final List<BaseRequest> waiting = new ArrayList<>();
        /**
         * Requests written on this socket and not yet answered. It is a concurrent set because
         * writes, answers and end run on different threads.
         */
        final Set<BaseRequest> sent = ConcurrentHashMap.newKeySet();
        /**
         * volatile, so readers outside the lock, such as connect and the timeout task, see the
         * latest value.
         */
        volatile SocketState state = SocketState.INIT;
        WebSocket socket;

        Connection(String url) {
            this.url = url;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // The list is copied and cleared under the lock, then written outside it. A send() on
            // another thread therefore either joins waiting before the copy or sees OPEN and
            // writes the request itself.
            List<BaseRequest> queued;
            synchronized (this) {
                state = SocketState.OPEN;
                queued = new ArrayList<>(waiting);
                waiting.clear();
            }
            // state is already OPEN at this point; this call only notifies the listeners.
            setState(url, this, SocketState.OPEN);
            for (BaseRequest request : queued) {
                write(this, request);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            TaskScheduler.this.onMessage(this, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            setState(url, this, SocketState.CLOSING);
            // Answering the peer's close with code 1000 completes the close handshake, after which
            // onClosed ends the connection.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            closed();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Throwables that are not Exceptions are wrapped, so end() can pass them to requests.
            fail(t instanceof Exception ? (Exception) t : new Exception(t));
        }

        void closed() {
            end(SocketState.CLOSED, new Exception("Socket closed"));
        }

        void fail(Exception e) {
            Logger.INSTANCE.warn(TAG, "Socket failure " + url + ": " + e);
            end(SocketState.ERROR, e);
        }

        private void end(SocketState endState, Exception e) {
            // Only the first close or failure counts. A later onClosed, timeout or failure does
            // nothing.
            if (state == SocketState.CLOSED || state == SocketState.ERROR) {
                return;
            }
            List<BaseRequest> queued;
            synchronized (this) {
                queued = new ArrayList<>(waiting);
                waiting.clear();
                // The state changes under the same lock as the waiting snapshot, so send() cannot
                // park a request after the list has been taken.
                state = endState;
            }
            // This connection's requests are the ones still waiting and the ones it wrote.
            queued.addAll(sent);
            for (BaseRequest request : queued) {
                // Requests already answered, or already failed in write, are no longer pending, so
                // they get no second error.
                if (pending.remove(request.getRequestId(), request)) {
                    request.onError(e);
                }
            }
            // A connection that connect() has replaced no longer reports to the URL's listeners.
            if (connections.get(url) == this) {
                setState(url, this, endState);
            }
        }
    }
}
