/*
 * A Store that keeps every change in an in-memory Store and mirrors it through Tracker's static
 * methods. Most public Store methods do not act at once: they schedule a private worker through
 * AppContext.instance.runAsync, or post it to AppContext.instance.getHandler(). Each worker first
 * updates the in-memory delegate and then calls the matching Tracker method with the shared
 * application context. The deprecated methods skip scheduling and Tracker and change only the
 * delegate, in the calling thread. A caller that reads the delegate right after a scheduled call
 * may therefore still see the old value until the worker has run.
 */
package messaging;

import app.model.CloseReason;

import app.conversation.AgentDetails;
import conversation.AgentProfile;

import core.AppContext;

import items.Item;
import items.PermissionType;

import store.Store;
import store.Tracker;

/**
 * A store that applies each change to an in-memory store and persists it through {@link Tracker}.
 */


public class AppSettings implements Store {
    /**
     * In-memory copy of the state; the workers and the deprecated passthrough methods are the only
     * code that writes it.
     */
    private Store delegate;


    /**
     * Package-private, so only code in the messaging package can create one; it starts from an
     * empty in-memory store.
     */
    AppSettings() {
        delegate = new Store.InMemory();
    }

    /**
     * Workers call the delegate directly rather than this object's public setters. Going through
     * the setters would schedule the work again instead of doing it.
     */
    private void persistUser(AgentProfile user) {
        this.delegate.setUser(user);
        Tracker.saveUser(AppContext.instance.getContext(), user);
    }
    
    
    
    private void persistSession(AgentProfile session) {
        this.delegate.setSession(session);
        Tracker.saveSession(AppContext.instance.getContext(), session);
    }
    
    
    
    private void persistEnabled(boolean muted) {
        this.delegate.setEnabled(muted);
        Tracker.saveEnabled(AppContext.instance.getContext(), muted);
    }
    
    
    
    private void persistFlag(boolean isSet) {
        this.delegate.setFlag(isSet);
        Tracker.saveFlag(AppContext.instance.getContext(), isSet);
    }
    
    
    
    private void clearAll() {
        this.delegate.clearAllData();
        Tracker.clearAll(AppContext.instance.getContext());
    }
    
    
    
    private void resetState() {
        this.delegate.resetAll();
        Tracker.resetState(AppContext.instance.getContext());
    }
    
    
    
    private void clearCache() {
        this.delegate.clearCachedData();
        Tracker.clearCache(AppContext.instance.getContext());
    }
    
    
    
    /**
     * Clears the existing items and copies the item's close reason before swapping it in, so the
     * delegate holds only this item and its reason when Tracker is told.
     */
    private void replaceItem(Item item) {
        this.delegate.clearItems();
        this.delegate.setCloseReason(item.getCloseReason());
        this.delegate.swapItem(item);
        Tracker.replaceItem(AppContext.instance.getContext(), item);
    }
    
    
    
    /**
     * Clears the records before appending, so each append starts from an empty record set in the
     * delegate.
     */
    private void addItem(Item item) {
        this.delegate.clearRecords();
        this.delegate.appendItem(item);
        Tracker.addItem(AppContext.instance.getContext(), item);
    }
    
    
    
    private void removeAll() {
        this.delegate.removeAllItems();
        Tracker.removeAll(AppContext.instance.getContext());
    }
    
    
    
    private void flushQueue() {
        this.delegate.drainQueue();
        Tracker.flushQueue(AppContext.instance.getContext());
    }
    
    
    
    private void pauseAll() {
        this.delegate.suspendAll();
        Tracker.pauseAll(AppContext.instance.getContext());
    }
    
    
    
    /**
     * Removes the identifier before setting it, so the delegate's old entry for that key is
     * dropped before the new value is stored.
     */
    private void updateValue(String identifier, int value) {
        this.delegate.removeValue(identifier);
        this.delegate.setValue(identifier, value);
        Tracker.updateValue(AppContext.instance.getContext(), identifier, value);
    }
    
    
    private void reportEvent(ConnectionEvent event, String details) {
        this.delegate.logEvent(event, details);
        Tracker.reportEvent(AppContext.instance.getContext(), event, details);
    }
    
    
    private void postEvent(ConnectionError type, String message) {
        this.delegate.sendEvent(type, message);
        Tracker.postEvent(AppContext.instance.getContext(), type, message);
    }
    
    
    private void setAvailable(boolean availability) {
        this.delegate.setAvailability(availability);
        Tracker.setAvailable(AppContext.instance.getContext(), availability);
    }
    
    
    private void setToken(String newToken) {
        this.delegate.applyToken(newToken);
        Tracker.setToken(AppContext.instance.getContext(), newToken);
    }
    
    
    private void resetSession() {
        this.delegate.restartSession();
        Tracker.resetSession(AppContext.instance.getContext());
    }
    
    
    private void disconnect() {
        this.delegate.closeConnection();
        Tracker.disconnect(AppContext.instance.getContext());
    }
    
    
    private void addRecord(PermissionType type) {
        this.delegate.appendRecord(type);
        Tracker.addRecord(AppContext.instance.getContext(), type);
    }
    
    
    private void updateRecord(PermissionType type, boolean flag) {
        this.delegate.changeRecord(type, flag);
        Tracker.updateRecord(AppContext.instance.getContext(), type, flag);
    }
    
    
    /**
     * Schedules persistFlag; the onNormal, onUrgent, onTtrNormal and onTtrUrgent methods below all
     * go through here.
     */
    @Override
    public void setFlag(boolean flag) {
        AppContext.instance.runAsync(() -> this.persistFlag(flag));
    }
    
    
    /**
     * Deprecated passthrough: clears items in the delegate only, immediately, with no Tracker
     * call.
     */
    @Override
    @Deprecated
    public void clearItems() {
        this.delegate.clearItems();
    }
    
    
    @Override
    public void swapItem(Item item) {
        AppContext.instance.runAsync(() -> this.replaceItem(item));
    }
    
    
    /**
     * Deprecated passthrough: clears records in the delegate only, immediately, with no Tracker
     * call.
     */
    @Override
    @Deprecated
    public void clearRecords() {
        this.delegate.clearRecords();
    }
    
    
    @Override
    public void clearAllData() {
        AppContext.instance.runAsync(() -> this.clearAll());
    }
    
    
    @Override
    public void suspendAll() {
        AppContext.instance.runAsync(() -> this.pauseAll());
    }
    
    
    @Override
    public void applyToken(String newToken) {
        AppContext.instance.runAsync(() -> this.setToken(newToken));
    }
    
    
    @Override
    public void changeRecord(PermissionType type, boolean flag) {
        AppContext.instance.runAsync(() -> this.updateRecord(type, flag));
    }
    
    
    /**
     * Deprecated passthrough: sets the close reason in the delegate only; replaceItem also uses
     * this path internally.
     */
    @Override
    @Deprecated
    public void setCloseReason(CloseReason value) {
        this.delegate.setCloseReason(value);
    }
    
    
    /**
     * Posted to the handler rather than run through runAsync, unlike most setters here.
     */
    @Override
    public void appendItem(Item item) {
        AppContext.instance.getHandler().post(() -> this.addItem(item));
    }
    
    
    /**
     * Deprecated, yet it still records the event in both the delegate and Tracker, via the
     * handler.
     */
    @Override
    @Deprecated
    public void logEvent(ConnectionEvent type, String description) {
        AppContext.instance.getHandler().post(() -> this.reportEvent(type, description));
    }
    
    
    @Override
    public void removeAllItems() {
        AppContext.instance.runAsync(() -> this.removeAll());
    }
    
    
    @Override
    public void restartSession() {
        AppContext.instance.runAsync(() -> this.resetSession());
    }
    
    
    @Override
    public void closeConnection() {
        AppContext.instance.runAsync(() -> this.disconnect());
    }
    
    
    @Override
    public void resetAll() {
        AppContext.instance.runAsync(() -> this.resetState());
    }
    
    
    @Override
    public void setSession(AgentProfile session) {
        AppContext.instance.runAsync(() -> this.persistSession(session));
    }
    
    
    @Override
    public void setValue(String identifier, int value) {
        AppContext.instance.runAsync(() -> this.updateValue(identifier, value));
    }
    
    
    @Override
    public void drainQueue() {
        AppContext.instance.runAsync(() -> this.flushQueue());
    }
    
    
    @Override
    public void setEnabled(boolean muted) {
        AppContext.instance.runAsync(() -> this.persistEnabled(muted));
    }
    
    
    @Override
    public void setAvailability(boolean availability) {
        AppContext.instance.runAsync(() -> this.setAvailable(availability));
    }
    
    
    @Override
    public void appendRecord(PermissionType type) {
        AppContext.instance.runAsync(() -> this.addRecord(type));
    }
    
    
    @Override
    public void setUser(AgentProfile user) {
        AppContext.instance.runAsync(() -> this.persistUser(user));
    }
    
    
    @Override
    public void clearCachedData() {
        AppContext.instance.runAsync(() -> this.clearCache());
    }
    
    
    /**
     * Posted to the handler like appendItem and logEvent; the delegate receives the error first,
     * then Tracker.
     */
    @Override
    public void sendEvent(ConnectionError type, String message) {
        AppContext.instance.getHandler().post(() -> this.postEvent(type, message));
    }
    
    
    /**
     * Deprecated passthrough: removes the value from the delegate only; updateValue does the
     * removal itself before it sets.
     */
    @Override
    @Deprecated
    public void removeValue(String identifier) {
        this.delegate.removeValue(identifier);
    }

    /**
     * Notifies Tracker only; the delegate is left unchanged.
     */
    public void onFragmentClosed() {
        AppContext.instance.getHandler().post(() -> Tracker.fragmentClosed(AppContext.instance.getContext()));
    }

    /**
     * Normal and urgent priorities map to the flag false and true; the two Ttr variants use the
     * same mapping.
     */
    public void onNormal() {
        setFlag(false);
    }

    public void onUrgent() {
        setFlag(true);
    }

    public void onTtrNormal() {
        setFlag(false);
    }

    public void onTtrUrgent() {
        setFlag(true);
    }

    /**
     * Reports agent details to Tracker only, asynchronously; nothing is stored in the delegate.
     */
    public void notifyAgentDetailsChanged(AgentDetails details) {
        AppContext.instance.runAsync(() -> Tracker.agentDetails(AppContext.instance.getContext(), details));
    }
}
