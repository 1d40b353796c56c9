/*
 * Connects the appointment scheduler from EvreVoFactory to the conversation screen. It loads
 * avatars for the scheduler, opens the scheduler from a JSON payload, and turns a confirmed slot
 * into a user message sent through the messaging service. The Context is held only weakly, so each
 * entry point that needs it first checks it, and logs and returns if it is gone. Construction
 * registers a LogSink with EvreVoFactory, and unsubscribeFromAppointmentLogs on the same instance
 * unregisters it. setConversationViewCallback must be called first, or showScheduler cannot show
 * anything and close does nothing.
 */
package app.ui

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import android.widget.Toast
import app.content.LocaleManager
import app.content.PicassoProvider
import app.messaging.ui.AccessibilityStringResources
import app.messaging.ui.DrawableRes
import evrevo.EvreVoFactory
import evrevo.EvreVoOperations
import app.logging.LogLevel
import app.logging.LogSink
import app.appointment.Appointment
import com.squareup.picasso.Callback
import chat.profile.JsonArrayHolder
import com.evdedex.infra.messaging_ui.fragment.ConversationViewCallback
import errors.codes.ErrorCode
import avatar.AvatarTransformation
import logging.Logger
import messaging.ServiceHolder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

class EvreVoHandler(context: Context, private val brandId: String) :
    EvreVoOperations {

    private val tag = "LPEvreVoHandler"
    /**
     * The weak reference means this handler does not keep the Context alive after its owner is
     * gone.
     */
    private val contextRef = WeakReference(context)

    // initialized here so we can pass to factory to unregister
    private val logger: LogSink = object : LogSink {
        // Maps each scheduler log level to the matching Logger call. Only ERROR carries an error
        // code, and any other level falls back to debug.
        override fun log(level: LogLevel, message: String) {
            when (level) {
                LogLevel.VERBOSE -> Logger.verbose(tag, message)
                LogLevel.INFO -> Logger.info(tag, message)
                LogLevel.WARNING -> Logger.warning(tag, message)
                LogLevel.ERROR -> Logger.error(tag, ErrorCode.ERR_00000155, message)
                LogLevel.DEBUG -> Logger.debug(tag, message)
                else -> Logger.debug(tag, message)
            }
        }
    }

    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so tag and logger
     * are already set here. Moving this block above logger would register null.
     */
    init {
        registerLogger()
    }

    override fun loadImage(imageView: ImageView, imageUrl: String?) {
        val context = contextRef.get()
        if (context == null) {
            Logger.error(tag, ErrorCode.ERR_00000155, "Context is not initialized")
            return
        }
        // A null or empty URL loads the default avatar drawable directly. Otherwise the URL is
        // loaded, and the same drawable is shown if loading fails. Both paths apply
        // AvatarTransformation.
        if (imageUrl.isNullOrEmpty()) {
            PicassoProvider.getPicasso(context)
                .load(DrawableRes.lp_default_appointment_avatar)
                .transform(AvatarTransformation())
                .error(DrawableRes.lp_default_appointment_avatar)
                .into(imageView)
        } else {
            PicassoProvider.getPicasso(context).load(imageUrl)
                .transform(AvatarTransformation())
                .error(DrawableRes.lp_default_appointment_avatar)
                .into(imageView, EmptyCallback())
        }
    }

    fun showScheduler(data: JSONObject) {
        val context = contextRef.get()
        if (context == null) {
            Logger.error(tag, ErrorCode.ERR_00000155, "Context is not initialized")
            return
        }
        try {
            val info = EvreVoFactory.createEvreVo(context, data, this)
            // There are three outcomes. A non-empty slotsByDate opens the scheduler through the
            // callback. A non-null but empty slotsByDate shows the no-slots toast. A null info or
            // a null slotsByDate shows the general error toast.
            if (info?.slotsByDate.isNullOrEmpty().not()) {
                // requireNotNull cannot throw here, because this branch is taken only when info is
                // non-null. If the callback is null, the elvis logs an error instead.
                conversationViewCallback?.showEvreVo(requireNotNull(info))
                    ?: Logger.error(
                        tag, ErrorCode.ERR_00000155,
                        "Failed to load EvreVo. conversationViewCallback is null"
                    )
            } else if (info?.slotsByDate?.isEmpty() == true) {
                Toast.makeText(
                    context,
                    AccessibilityStringResources.lpmessaging_appointment_no_slots_error_message,
                    Toast.LENGTH_SHORT
                ).show()
                Logger.error(
                    tag,
                    ErrorCode.ERR_00000155,
                    "Failed to load EvreVo. No appointments available"
                )
            } else {
                Toast.makeText(
                    context,
                    AccessibilityStringResources.lpmessaging_general_error_message,
                    Toast.LENGTH_SHORT
                ).show()
                Logger.error(
                    tag,
                    ErrorCode.ERR_00000155,
                    "Failed to load EvreVo. LPAppointmentInfo is null"
                )
            }
        } catch (e: Exception) {
            // Any exception from createEvreVo or showEvreVo ends up here and shows the same
            // general error toast as a null result.
            Toast.makeText(
                context,
                AccessibilityStringResources.lpmessaging_general_error_message,
                Toast.LENGTH_SHORT
            ).show()
            Logger.error(tag, ErrorCode.ERR_00000155, "Failed to initialize EvreVo. $e")
        }
    }

    fun setConversationViewCallback(callback: ConversationViewCallback?) {
        this.conversationViewCallback = callback
    }

    private var conversationViewCallback: ConversationViewCallback? = null

    override fun close() {
        conversationViewCallback?.close()
    }

    override fun confirmAppointment(appointment: Appointment) {
        val context = contextRef.get()
        if (context == null) {
            Logger.error(tag, ErrorCode.ERR_00000155, "Context is not initialized")
            return
        }
        Logger.info(tag, "User confirmed appointment: $appointment")
        val userMessageMetaDataUi = JSONObject()
        try {
            userMessageMetaDataUi.put("type", "scheduleSlot")
            userMessageMetaDataUi.put("id", appointment.id)
            // The start time is divided by 1000 before sending; for example, 90000 is sent as 90.
            userMessageMetaDataUi.put("start", appointment.startTime / 1000)
            // end is sent only for a positive endTime; zero or a negative value leaves it out.
            if (appointment.endTime > 0) {
                userMessageMetaDataUi.put("end", appointment.endTime / 1000)
            }
            if (appointment.title?.isEmpty()?.not() == true) {
                userMessageMetaDataUi.put("title", appointment.title)
            }
            if (appointment.description?.isEmpty()?.not() == true) {
                userMessageMetaDataUi.put("description", appointment.description)
            }
            if (appointment.imageUrl?.isEmpty()?.not() == true) {
                userMessageMetaDataUi.put("imageUrl", appointment.imageUrl)
            }
        } catch (e: JSONException) {
            // A JSON failure is only logged; the metadata built so far is still sent below.
            Logger.error(
                tag, ErrorCode.ERR_00000156,
                "Failed to generate appointment response metadata. $e"
            )
        }
        // Message text is title, newline, description, newline, then the formatted date range. A
        // null or empty title or description adds neither its text nor its newline.
        val userMessageTextUi: StringBuilder = StringBuilder()
        userMessageTextUi.append(appointment.title ?: "")
        if (!TextUtils.isEmpty(appointment.title)) userMessageTextUi.append("\n")
        userMessageTextUi.append(appointment.description ?: "")
        if (!TextUtils.isEmpty(appointment.description)) userMessageTextUi.append("\n")

        val dateFormat = context.getString(AccessibilityStringResources.lp_appointment_date_format)
        val timeFormat = context.getString(AccessibilityStringResources.lp_appointment_time_format)
        // The range is formatted with the current locale from LocaleManager and the date and time
        // patterns from string resources.
        val userLocale = LocaleManager.getInstance().getLocale()
        userMessageTextUi.append(
            DateUtils.formatDateTimeRange(
                appointment.startTime,
                appointment.endTime,
                dateFormat,
                timeFormat,
                userLocale
            )
        )

        val messagingController = ServiceHolder.getInstance().getService()
        // brandId fills both of the first two arguments, and the metadata goes as a one-element
        // JSON array.
        messagingController.sendMessage(
            brandId,
            brandId,
            userMessageTextUi.toString(),
            JsonArrayHolder(JSONArray().put(userMessageMetaDataUi))
        )
    }

    fun unsubscribeFromAppointmentLogs() {
        Logger.info(tag, "unSubscribeToAppointmentLogs")
        EvreVoFactory.unregisterLogger(logger)
    }

    private fun registerLogger() {
        EvreVoFactory.registerLogger(logger)
    }

    /**
     * Callback that ignores both success and error; loadImage passes it only when loading from a
     * URL.
     */
    class EmptyCallback : Callback {
        override fun onSuccess() {
            // no-op
        }

        override fun onError(e: Exception) {
            // no-op
        }
    }
}
