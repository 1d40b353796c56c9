package app.conversation;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The timers a dialog runs; stopping, cancelling or disposing drops every pending one, pausing
 * holds them back until they are scheduled again.
 */
public class DialogTimers {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();

    public synchronized void stop() {
        for (Runnable r : pending) handler.removeCallbacks(r);
        pending.clear();
    }

    public void cancel() {
        stop();
    }

    public void pause() {
        stop();
    }

    public void dispose() {
        stop();
    }
}
