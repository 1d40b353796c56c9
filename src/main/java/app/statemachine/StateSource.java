/*
 * Abstract source that can be started and whose getState returns an ErrorCallback.
 */
package app.statemachine;

import app.callback.ErrorCallback;

public abstract class StateSource {

    public abstract void start();

    public abstract ErrorCallback getState();

}
