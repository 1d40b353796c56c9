package app.executor;

/**
 * A state of a state machine, told when it becomes current and when it stops being current.
 */
public interface State {

    void enter();

    void exit();
}
