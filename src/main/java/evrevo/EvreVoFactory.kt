/*
 * Checks that a JSON appointment list is marked as a slot list and builds the scheduler's init
 * info from it, and lets clients attach or detach log sinks on the shared Logger.
 */
package evrevo

import android.content.Context
import app.logging.LogSink
import evrevo.logging.Logger
import app.appointment.AppointmentInitInfo
import org.json.JSONObject

class EvreVoFactory {
    companion object {
        fun createEvreVo(context: Context, appointmentListJSON: JSONObject, evreVoOperations: EvreVoOperations): AppointmentInitInfo? {
            return try {
                val type = appointmentListJSON.getString("type")
                // A missing "type" key makes getString throw, and any other value fails here; both
                // cases land in the catch below.
                require(type == "scheduleSlotList") { "Invalid JSON Type. Type should be 'scheduleSlotList'. Current type: $type" }

                AppointmentInitInfo(context, appointmentListJSON, evreVoOperations)
            } catch (e: Exception) {
                Logger.error("LPAppointmentList", "Failed to initialize appointment scheduler. $e")
                // Every failure is logged and rethrown as IllegalArgumentException, so the
                // nullable return type is never actually null.
                throw IllegalArgumentException(e)
            }
        }

        /**
         * Lets clients receive the scheduler's logs, and stop receiving them.
         */
        fun registerLogger(evreVoLog: LogSink) = Logger.addSink(evreVoLog)
        fun unregisterLogger(evreVoLog: LogSink) = Logger.removeSink(evreVoLog)
    }
}
