/*
 * Wraps the previous uncaught-exception handler so that crashes whose stack trace contains a fixed
 * package prefix are logged before the previous handler runs. install creates one shared instance,
 * and registering it with Thread is left to its caller. A static timestamp of the last logged
 * crash suppresses repeats: a second matching crash within five seconds is logged as a loop and
 * the chain stops there.
 */
package app.content;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Arrays;

import errors.codes.ErrorCode;

import logging.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private static long lastCrashTime;
    private final UncaughtExceptionHandler defaultHandler; // default exception handler

    // constructor
    private CrashHandler(UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    private static String getStackTraceString(Throwable throwable) {
        return Arrays.toString(throwable.getStackTrace());
    }

    // Creates the single handler, wrapping the given default handler
    public static CrashHandler install(UncaughtExceptionHandler defaultHandler) {
        // Only the first call builds the handler; later calls return that same instance and ignore
        // their argument.
        synchronized ("SDKUncaughtExceptionHandler") {
            if (instance == null) {
                // create our uncaughtExceptionHandler, which will monitor all uncaught exceptions
                instance = new CrashHandler(defaultHandler);
            }
        }
        return instance;
    }

    /**
     * Searches the text that Arrays.toString makes from the frames, so any frame whose class name
     * contains the prefix counts.
     */
    private boolean isSdkCrash(Throwable throwable) {
        String stackTrace = getStackTraceString(throwable);
        return stackTrace.contains("com.evdedex");
    }

    // Used to handle uncaught exceptions
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (isSdkCrash(e)) {
            try {
                // This early return also skips the previous handler, so a repeat within 5000 ms is
                // not passed on.
                if (System.currentTimeMillis() - lastCrashTime < 5000) { // avoid loops
                    Logger.instance.error("SDKUncaughtExceptionHandler: LOOP! " + t.getName(), ErrorCode.ERR_0000002C, "Uncaught Exception!!", e);
                    return;
                }
                lastCrashTime = System.currentTimeMillis();
                Logger.instance.error("SDKUncaughtExceptionHandler: " + t.getName(), ErrorCode.ERR_0000002D, "Uncaught Exception!!", e);
            } catch (Exception ex) {
                Logger.instance.error("SDKUncaughtExceptionHandler", ErrorCode.ERR_0000002E, "Exception while processing Uncaught Exception!!", ex);
            }
        }
        // Runs for non-matching crashes, and for matching ones after they are logged; with no
        // previous handler the exception ends here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e); // hand over to the previous handler
        }
    }
}
