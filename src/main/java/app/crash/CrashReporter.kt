package app.crash

import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.WeakHashMap
import reporting.CrashData
import reporting.ExceptionReporter
import sdk.Sdk

/**
 * Keeps track of objects whose code has thrown and reports the throwables once enabled.
 */
object CrashReporter {
    /**
     * Keys are weak, so recording an object doesn't keep it alive, and collected objects drop out
     * of the set.
     */
    private val reportedObjects = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    private var enabled = false

    /**
     * Enable crash reporting.
     */
    @JvmStatic
    fun enable() {
        enabled = true
    }

    /**
     * Report a [Throwable] thrown by [o].
     */
    @JvmStatic
    fun report(e: Throwable?, o: Any) {
        // Before enable(), nothing is recorded and isReported() returns false.
        if (!enabled) return
        reportedObjects.add(o)
        if (Sdk.isReportingEnabled()) {
            ExceptionReporter.report(e)
            CrashData.Builder.build(e, CrashData.Type.CrashShield).save()
        }
        // Runs whether or not SDK reporting is enabled.
        rethrowOnMainThread(e)
    }

    @JvmStatic
    fun isReported(o: Any): Boolean {
        return reportedObjects.contains(o)
    }

    @JvmStatic
    fun rethrowOnMainThread(f: Throwable?) {
        if (!shouldRethrow()) return
        // Crash the main thread with the given throwable.
        Handler(Looper.getMainLooper()).post {
            throw RuntimeException(
                f
            )
        }
    }

    @JvmStatic
    fun shouldRethrow(): Boolean {
        // Returning false makes rethrowOnMainThread return before posting anything.
        return false
    }
}
