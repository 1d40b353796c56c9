/*
 * Process-wide holder that lazily creates a single MessagingController and forwards setup calls to
 * it. Each entry point that needs the controller (initialize, startSession and configure) first
 * calls ensureService, so whichever of them runs first creates the controller. getService and
 * isActive do not create it, so they depend on one of those calls having run already. The holder
 * itself comes from double-checked locking in getInstance.
 */
package messaging;

import android.content.Context;

import app.sdk.PusherMode;

import app.statemachine.QueueBase;
import app.statemachine.StateSource;

/**
 * Holds the singleton instance and its lazily created {@link MessagingController}.
 */
public class ServiceHolder {
    /**
     * Volatile so the double-checked read in getInstance sees a fully constructed instance
     * published by another thread.
     */
    protected static volatile ServiceHolder instance;

    /**
     * Null until ensureService runs; after that it is never replaced.
     */
    protected MessagingController service;

    protected ServiceHolder() {

    }

    /**
     * Returns the singleton instance.
     *
     * @return the singleton instance
     */
    public static ServiceHolder getInstance() {
        if (instance == null) {
            synchronized (ServiceHolder.class) {
                if (instance == null) {
                    instance = new ServiceHolder();
                }
            }
        }
        return instance;
    }

     /**
     * Creates the service if it does not exist yet.
     */
    private synchronized void ensureService() {
        if (service == null) {
            service = new MessagingController();
        }
    }

    /**
     * Returns null if none of initialize, startSession or configure has run yet.
     */
    public MessagingController getService() {
        return service;
    }

    public synchronized void initialize(Context context, Attribute attribute, StateSource stateSource){
        ensureService();
        service.connectSdk(context,attribute,stateSource);
    }

    public void startSession(Context context,String token, String clientRequestIdentifier){
        ensureService();
        service.registerPush(context,token, clientRequestIdentifier);
    }

    /**
     * Requires the controller to exist already, since it is dereferenced without calling
     * ensureService.
     */
    public boolean isActive() {
        return  service.isServiceRunning();
    }

    public void configure(Context context,Attribute attribute,boolean muting,PusherMode pusherMode,QueueBase messagesQueue)
    {
        ensureService();
        service.initSdkAsync(context,attribute,muting,pusherMode,messagesQueue);
    }
}
