package app.events;

/** Set by a host that reports structured-content events itself; the content then describes each element alone. */
public interface EventCallback {
}
