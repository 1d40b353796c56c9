/*
 * Turns file-work intents into BackgroundManager calls and stops the service once every piece of
 * work it started has ended. Each start reads the extras, raises the shared running counter and
 * hands the work to the controller's manager with a fresh Done. Done lowers the counter on success
 * or failure and calls stopSelf when it reaches zero.
 */
package com.evdedex.messaging.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicInteger;

import logging.Logger;
import messaging.ServiceHolder;
import upload.FileType;

/**
 * Runs the file work MessagingController sends as intents (extra_action_type 1 upload,
 * 2 download, 3 resend) through BackgroundManager, and stops once no work is left.
 */
public class BackgroundActionsService extends Service {
    private static final String TAG = "BackgroundActionsService";
    /**
     * Count of actions started and not yet done, shared by every Done; atomic because Done can be
     * called from the manager's background threads.
     */
    private final AtomicInteger running = new AtomicInteger();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no work, so nothing is counted and the service does not ask to be
        // restarted.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        BackgroundManager manager = ServiceHolder.getInstance().getService().getBackgroundManager();
        // Missing extras fall back to defaults: file type 0 is the first FileType constant, and
        // action 0 reaches the default branch.
        FileType fileType = FileType.values()[intent.getIntExtra("extra_file_type", 0)];
        String brandId = intent.getStringExtra("service_extra_brand_id");
        String targetId = intent.getStringExtra("service_extra_target_id");
        // Raised before dispatch: with two uploads running the count is 2, the first Done brings
        // it to 1, and only the second, at 0, stops the service.
        running.incrementAndGet();
        Done done = new Done();
        switch (intent.getIntExtra("extra_action_type", 0)) {
            case 1:
                manager.uploadPhoto(fileType, brandId, targetId, intent.getStringExtra("service_extra_file_uri"),
                        intent.getStringExtra("service_extra_file_caption"),
                        intent.getBooleanExtra("service_extra_image_from_camera", false), done);
                break;
            case 2:
                manager.downloadPhoto(fileType, brandId, targetId, intent.getStringExtra("service_extra_file_uri"),
                        intent.getLongExtra("service_extra_message_row_id", -1), intent.getLongExtra("service_extra_file_row_id", -1),
                        intent.getStringExtra("extra_conversation_id"), done);
                break;
            case 3:
                manager.resendPhoto(fileType, brandId, targetId, intent.getStringExtra("service_extra_message"),
                        intent.getStringExtra("service_extra_event_id"), intent.getLongExtra("extra_original_message_time", 0),
                        intent.getLongExtra("service_extra_file_row_id", -1), done);
                break;
            default:
                // An unknown action still balances the increment; otherwise the count would never
                // fall back to zero.
                done.onDone();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class Done implements BackgroundManager.UploadCallback, BackgroundManager.DownloadCallback {
        @Override
        public void onDone() {
            if (running.decrementAndGet() == 0) {
                stopSelf();
            }
        }

        @Override
        public void onFailed(Throwable throwable) {
            // A failure is logged and then counted as finished, like a success.
            Logger.INSTANCE.warn(TAG, "File action failed", throwable);
            onDone();
        }
    }
}
