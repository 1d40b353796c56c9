/*
 * Base for events whose string form is the name given at construction, as state machine logs print
 * it.
 */
package app.statemachine;

import app.executor.Event;

public abstract class NamedItem implements Event {

    private final String _name;
    public NamedItem(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

}
