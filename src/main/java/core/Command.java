package core;

/**
 * A unit of work (a request, task or send command) that starts when executed.
 */
public interface Command {

    void execute();
}
