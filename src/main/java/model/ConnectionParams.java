/*
 * Holds what a socket connection needs: the url, the connect timeout in milliseconds, the pin list
 * and the headers. Only the headers change after construction, through addHeader, and getHeaders
 * returns the live map, so it also shows headers added later.
 */
package model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What TaskScheduler.connect needs to open a socket: url, connect timeout, pin tags and headers.
 */
public class ConnectionParams {
    private final String url;
    private final int timeoutMs;
    private final List<String> pins;
    private final Map<String, String> headers = new HashMap<>();

    public ConnectionParams(String url, int timeoutMs, List<String> pins) {
        this.url = url;
        this.timeoutMs = timeoutMs;
        this.pins = pins;
    }

    /**
     * A second call with the same name replaces the earlier value.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getUrl() {
        return url;
    }

    public int getTimeout() {
        return timeoutMs;
    }

    public List<String> getPins() {
        return pins;
    }
}
