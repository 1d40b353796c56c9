/*
 * Sends in-process broadcasts by action name through LocalBroadcastManager, bound to the shared
 * app context; failures are logged with an error code rather than thrown.
 */
package app.content;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import core.AppContext;

import errors.codes.ErrorCode;

import logging.Logger;

public class LocalBroadcast {

    public static void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        try {
            LocalBroadcastManager.getInstance(AppContext.instance.getContext()).sendBroadcast(intent);
        } catch (Exception e) {
            Logger.instance.error("LocalBroadcast", ErrorCode.ERR_00000023, "Failed to send broadcast with action: " + action + ". And Reason is: ", e);
        }
    }

    public static void sendBroadcastWithExtras(String action, Bundle bundle) {
        Intent intent = new Intent(action);
        // putExtras runs outside the try, so only the send itself is guarded; the bundle text is
        // masked before it reaches the log.
        intent.putExtras(bundle);
        try {
            LocalBroadcastManager.getInstance(AppContext.instance.getContext()).sendBroadcast(intent);
        } catch (Exception e) {
            Logger.instance.error("LocalBroadcast", ErrorCode.ERR_00000024, "Failed to send broadcast with action: " + action + " and bundle: " + Logger.instance.mask(bundle.toString()) + ". And Reason is: ", e);
        }
    }
}
