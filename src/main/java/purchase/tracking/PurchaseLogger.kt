/*
 * Sends recorded purchase events to WrapperHost, with a CrashReporter guard at each step.
 * logPurchases stops early if a failure is already reported, if the billing library's Purchase
 * class is not found, or if the context has no tracker. While the store's flushing flag is set, it
 * asks the tracker to flush "inapp" with an async task when WrapperHost is enabled and a sync task
 * otherwise. Both tasks end in flushEvents. Each step reports its own failure and skips its work
 * once one is reported.
 */
package purchase.tracking

import android.content.Context
import app.crash.CrashReporter

object PurchaseLogger {
    @JvmStatic
    fun logPurchases(context: Context) {
        if (CrashReporter.isReported(PurchaseLogger::class.java)) return

        runCatching {
            // runCatching is inline, so this return leaves logPurchases itself, not just the
            // lambda.
            TaskRunner.findClass("com.android.billingclient.api.Purchase") ?: return

            with (PurchaseTracker.store) {
                val client = getTracker(context) ?: return
                if (flushing.get()) {
                    if (WrapperHost.isEnabled()) {
                        client.flushAsync("inapp", PurchaseFlushTask)
                    } else {
                        client.flushSync("inapp", FallbackFlushTask)
                    }
                }
            }
        }.onFailure {
            CrashReporter.report(it, PurchaseLogger::class.java)
        }
    }

    /**
     * Both tasks have the same body; they differ only in which tracker method receives them.
     */
    private object PurchaseFlushTask: Runnable {
        override fun run() {
            if (CrashReporter.isReported(this)) return

            runCatching {
                flush(PurchaseLogger)
            }.onFailure {
                CrashReporter.report(it, this)
            }
        }
    }

    private object FallbackFlushTask: Runnable {
        override fun run() {
            if (CrashReporter.isReported(this)) return

            runCatching {
                flush(PurchaseLogger)
            }.onFailure {
                CrashReporter.report(it, this)
            }
        }
    }

    private fun flush(logger: PurchaseLogger) {
        if (CrashReporter.isReported(PurchaseLogger::class.java)) return

        runCatching {
            logger.flushEvents()
        }.onFailure {
            CrashReporter.report(it, PurchaseLogger::class.java)
        }
    }

    /**
     * As an extension on the object, this is PurchaseLogger, so isReported(this) checks the object
     * rather than its class.
     */
    private fun PurchaseLogger.flushEvents() {
        if (CrashReporter.isReported(this)) return

        runCatching {
            val store = PurchaseTracker.store
            WrapperHost.sendEvents(store.events, store.appEvents)
            // Only events is cleared, and only after sendEvents returns; appEvents keeps its
            // contents.
            store.events.clear()
        }.onFailure {
            CrashReporter.report(it, this)
        }
    }
}
