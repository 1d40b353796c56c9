/*
 * Installs itself as the process-wide default uncaught exception handler, chaining to whichever
 * handler was set before, and uploads stored crash reports. enable() tries an upload whenever Sdk
 * is initialized, even on repeat calls, but installs the handler only once. The upload keeps
 * pending report files, sorts them by ReportItem order, and sends at most five. Those five are
 * marked sent only after a successful JSON response.
 */
package crash

import android.util.Log
import java.io.File
import k2.ReportingSettings
import kotlin.math.min
import m2.CrashReportFiles
import m2.CrashStorage
import m2.ReportItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import x1.Sdk
import x1.TaskResponse
import x1.TaskRunner

class CrashHandler private constructor(private val defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    companion object Installer {
        private val TAG = CrashHandler::class.java.getCanonicalName()

        private var instance: CrashHandler? = null

        @Synchronized
        fun enable() {
            if (Sdk.isInitialized()) {
                sendCrashReports()
            }

            if (instance != null) {
                Log.w(TAG, "Already enabled!")
                return
            }

            // Capture the previous default before replacing it, since afterwards
            // getDefaultUncaughtExceptionHandler would return this instance.
            instance = CrashHandler(Thread.getDefaultUncaughtExceptionHandler())
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private object ReportComparator : Comparator<ReportItem> {
            override fun compare(
                o1: ReportItem,
                o2: ReportItem,
            ): Int = o1.compareTo(o2)
        }

        private fun sendCrashReports() {
            if (ReportingSettings.isDisabled()) {
                return
            }

            val array = JSONArray()
            val files = CrashReportFiles.listFiles()
            val files2 = files.map { f: File -> ReportItem.Factory.create(f) }

            val filtered = files2.filter(ReportItem::isPending)

            val sorted =
                filtered.sortedWith(ReportComparator)
            // For example, eight pending reports send the first five in sorted order, and the rest
            // stay pending for a later call.
            repeat(min(sorted.size, 5)) { i ->
                array.put(sorted[i])
            }

            CrashReportFiles.upload("crash_reports", array, object : TaskRunner.Callback {
                override fun onResponse(response: TaskResponse) {
                    try {
                        if (response.error() == null) {
                            val json: JSONObject? = response.json()
                            // A missing "success" key throws a JSONException, which is swallowed.
                            // Any failure leaves the items pending so they are retried.
                            if (json != null && json.getBoolean("success")) {
                                sorted.take(5).forEach { item: ReportItem -> item.markSent() }
                            }
                        }
                    } catch (e: JSONException) {
                    }
                }
            })
        }
    }

    /**
     * Uncaught exception handling
     *
     * @param t the thread that threw the exception.
     * @param e The exception we didn't catch.
     */
    override fun uncaughtException(
        t: Thread,
        e: Throwable,
    ) {
        if (CrashReportFiles.isCrash(e)) {
            CrashStorage.save(e)
            ReportItem.Factory.create(e, ReportItem.Type.CrashReport).send()
        }

        // Delegate last, so saving and sending happen before the previous handler runs. A null
        // handler means nothing further happens.
        defaultHandler?.uncaughtException(t, e)
    }
}
