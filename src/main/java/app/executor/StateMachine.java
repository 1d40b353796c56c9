package app.executor;

/**
 * A generic state machine holding some state of type {@link State}.
 */
public interface StateMachine<STATE extends State> {

    /**
     * @return - state held by state machine.
     */
    STATE getState();

    /**
     * Change/modify current state by handling incoming action event.
     *
     * @param action - the action event.
     */
    void dispatch(Event action);

}
