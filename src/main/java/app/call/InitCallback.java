/*
 * Links one task of InitAmsSessionCommand back to its owner: success re-enters owner.execute to
 * start the next queued task, and failure logs the operation name and passes the error to the
 * owner's callback, ending the chain.
 */
package app.call;

import messaging.ServiceOperation;

import app.conversation2.TaskErrorListener;

import logging.Logger;

class InitCallback implements TaskErrorListener {

    InitCallback(InitAmsSessionCommand initAmsSession) {
        owner = initAmsSession;
    }

    final InitAmsSessionCommand owner;

    @Override
    public void onSuccess() {
      owner.execute();
    }

    @Override
    public void onFailure(ServiceOperation operation, Throwable e) {
        Logger.INSTANCE.debug("InitAmsSessionCommand",operation.name() + " failed");
        owner.callback.onError(e);
    }
}
