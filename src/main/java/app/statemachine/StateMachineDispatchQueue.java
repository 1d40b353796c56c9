/*
 * Runs state machine work on a named DispatchQueue. Each event is applied to the state the source
 * reports when the event runs, not when it was posted. Every entry point first checks that the
 * queue is alive. When it is not, a warning is logged and the work is dropped, or null is returned
 * from schedule.
 */
package app.statemachine;

import app.content.DispatchQueue;
import app.executor.Event;
import app.executor.State;
import app.executor.StateMachine;
import app.executor.TaskExecutor;

import logging.Logger;

public class StateMachineDispatchQueue implements TaskExecutor {

    private final String _name;
    private final StateMachine<State> stateSource;
    private DispatchQueue dispatchQueue;

    public StateMachineDispatchQueue(String name, StateMachine<State> stateSource) {
        this._name = name;
        this.stateSource = stateSource;
        this.dispatchQueue = new DispatchQueue(name);
    }

    private boolean isDead() {
        boolean isAlive = dispatchQueue.isAlive();
        if (!isAlive) {
            Logger.instance.warn(_name, "State Machine DispatchQueue is dead.");
        }

        return !isAlive;
    }

    /**
     * Wraps an event so it can be queued. The state is read only inside run, so any state change
     * that ran earlier on the queue is seen.
     */
    class CallbackRunnable implements Runnable {

        final Event callback;
        CallbackRunnable(Event callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            Logger.instance.debug(_name, stateSource.getState().toString() + " <-<- " + callback.toString());
            callback.apply(stateSource.getState());
        }
    }

    @Override
    public void execute(Runnable runnable) {
        if (isDead()) {
            return;
        }
        dispatchQueue.post(runnable);
    }

    @Override
    public void remove(Event event) {
        if (isDead()) {
            return;
        }
        dispatchQueue.post(new CallbackRunnable(event));
    }

    /**
     * Reports idle exactly when the queue is alive, and StateMachineBase.isAlive returns this
     * value.
     */
    @Override
    public boolean isIdle() {
        return !isDead();
    }

    /**
     * Returns the queued runnable, or null when the queue is dead.
     */
    @Override
    public Runnable schedule(Event event, long delayMs) {
        if (isDead()) {
            return null;
        }
        CallbackRunnable runnable = new CallbackRunnable(event);
        dispatchQueue.postWithDelay(runnable, delayMs);
        return runnable;
    }

    @Override
    public void shutdown() {
        dispatchQueue.dispose();
    }
}
