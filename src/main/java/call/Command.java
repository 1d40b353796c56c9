package call;

import app.conversation2.TaskErrorListener;

/** A request run once, reporting its outcome to the listener set before execute. */
public interface Command {
    void execute();

    void setResponseCallback(TaskErrorListener listener);
}
