package app.executor;

/**
 * An event handed to a state machine; it acts on the state that is current when it runs.
 */
public interface Event {

    void apply(State state);
}
