package app.database;

import threading.TaskRunner;

/**
 * Database work that runs later: {@link #execute()} runs it on the TaskRunner thread and hands the
 * result to the callback there; {@link #get()} runs it on the calling thread and returns it.
 */
public class DeferredResult<T> {

    public interface DeferredSupplier<T> {
        T get();
    }

    public interface Callback<T> {
        void onResult(T result);
    }

    private final DeferredSupplier<T> supplier;
    private Runnable preTask;
    private Callback<T> callback;

    public DeferredResult(DeferredSupplier<T> supplier) {
        this.supplier = supplier;
    }

    /** Runs before the work, on the same thread. */
    public DeferredResult<T> setPreTask(Runnable preTask) {
        this.preTask = preTask;
        return this;
    }

    public DeferredResult<T> then(Callback<T> callback) {
        this.callback = callback;
        return this;
    }

    public DeferredResult<T> onResult(Callback<T> callback) {
        return then(callback);
    }

    public DeferredResult<T> setResultListener(Callback<T> callback) {
        return then(callback);
    }

    public void execute() {
        TaskRunner.execute(() -> {
            T result = get();
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }

    public void start() {
        execute();
    }

    public T get() {
        if (preTask != null) {
            preTask.run();
        }
        return supplier.get();
    }

    public T executeSynchronously() {
        return get();
    }
}
