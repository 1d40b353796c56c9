/*
 * Holds the current state of a named state machine and routes events through a TaskExecutor.
 * setQueue must supply that executor before dispatch, postRunnable, postDelayed, isAlive or stop
 * are used. changeState calls exit on the old state and enter on the new one, so setState must
 * seed an initial state first. Queued events apply to whichever state is current when they run.
 */
package app.statemachine;

import app.executor.Event;
import app.executor.State;
import app.executor.StateMachine;
import app.executor.TaskExecutor;

import logging.Logger;

public abstract class StateMachineBase implements StateMachine<State> {

    private State _state;
    private TaskExecutor _taskExecutor;

    private final String _name;

    protected StateMachineBase(String name) {
        this._name = name;
    }

    @Override
    public State getState() {
        return _state;
    }

    @Override
    public void dispatch(Event event) {
        _taskExecutor.remove(event);
    }

    public void notifyEnter(Event event) {
        Logger.instance.debug(_name, getState().toString() + " <-<- " + event.toString());
        event.apply(getState());
    }

    public void postRunnable(Runnable runnable) {
       _taskExecutor.execute(runnable);
    }


    /**
     * The current state must be non-null here, because exit is called on it. setState assigns a
     * state without calling exit or enter.
     */
    public void changeState(State newState) {
        _state.exit();
        Logger.instance.debug(_name, _state + " -> " + newState);
        _state = newState;
        newState.enter();
    }

    /**
     * The event is applied to the new state right after entering it, on the calling thread rather
     * than through the queue.
     */
    public void changeStateAndNotify(State newState, Event event) {
        changeState(newState);
        notifyEnter(event);
    }

    public String getName() {
        return _name;
    }

    public void setState(State state) {
        this._state = state;
    }


    public boolean isAlive() {
        return _taskExecutor.isIdle();
    }

    public Runnable postDelayed(Event event, long delayMs) {
        return _taskExecutor.schedule(event, delayMs);
    }

    public void setQueue(TaskExecutor taskExecutor) {
        this._taskExecutor = taskExecutor;
    }

    public void stop() {
        _taskExecutor.shutdown();
    }
}
