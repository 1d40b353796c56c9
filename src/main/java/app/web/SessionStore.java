package app.web;

/**
 * The web session the dependency graph shares with the web API client. The PIN presenter receives
 * it; members come with the graph (issue #4).
 */
public class SessionStore {
}
