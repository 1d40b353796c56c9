package messaging.welcome

import android.content.SharedPreferences
import app.monitoring.MonitoringFacade
import config.Config
import messaging.MessagingController
import model.WelcomeMessage
import org.json.JSONObject
import com.dalribex.R
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Resolves each brand's welcome message and frequency, and schedules the per-brand broadcast that
 * announces it.
 */
internal class MessageRepository private constructor(
    private val preferences: SharedPreferences,
    private val messageSender: (String) -> Unit,
    private val defaultMessage: () -> WelcomeMessage,
    private val delayProvider: () -> Long) {


    companion object Factory {
        /**
         * Create a [WelcomeMessage] from a [String]
         */
        private fun parseJson(s: String):  WelcomeMessage {
            // Throws JSONException on malformed text, and getMessage does not catch it.
            val obj = JSONObject(s)
            // Missing content becomes "", which getMessage then rejects as blank.
            val welcomeMessage =  WelcomeMessage(obj.optString("content")).apply {
                setMessageFrequency(
                    WelcomeMessage.MessageFrequency
                        .fromOrdinal(
                            obj.optInt(
                                "frequency",
                                WelcomeMessage.MessageFrequency.FIRST_TIME_CONVERSATION.ordinal
                            )
                        )
                )
                // Absent actions give an empty list rather than null.
                val welcomeActions = obj.optJSONArray("actions")?.let {
                    it.parseActions()
                } ?: listOf()
                setActions(welcomeActions)
            }
            return welcomeMessage
        }

        /**
         * Gets the conversation view's [WelcomeMessage], if its text is blank, uses the default first message text
         */
        private fun resolveMessage(messaging: MessagingController):  WelcomeMessage {
            val default = messaging.conversationView.welcomeMessage
            return if (default.content.isNullOrBlank())
                WelcomeMessage(messaging.context.getString(R.string.lp_first_message))
            else
                default
        }

        /**
         * Creates an instance of [MessageRepository]
         */
        @JvmStatic
        fun create(messaging: MessagingController): MessageRepository {
            val context = messaging.context
            val preferences = context.getPreferences()
            return MessageRepository(
                preferences,
                {
                    // The action matches the receiver's brand filter. For example, brand "42"
                    // sends "welcome.message.response42".
                    with(WelcomeReceiver.Broadcaster) {
                        context.sendAction(
                            "welcome.message.response${it}"
                        )
                    }
                },
                { resolveMessage(messaging) },
                {
                    // Read on every schedule, so a config change applies to the next request.
                    Config.getInt(R.integer.lp_welcome_message_delay_in_seconds).toLong()
                }
            )
        }
    }

    private class DelayedRequest(
        private val brandId: String,
        private val intentSender: (String) -> Unit
    ): Runnable {
        override fun run() {
            intentSender(brandId)
        }
    }

    fun shutdown() {
        // Delayed sends already scheduled still fire after shutdown unless cancelPending ran
        // first. Any later scheduleRequest is rejected.
        executor.shutdown()
    }

    /**
     * A single thread runs sends one at a time in submission order.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val pendingTasks: MutableList<ScheduledFuture<*>> = mutableListOf()

    /**
     * Gets [WelcomeMessage] linked to the provided brandId,
     * first it will look for [WelcomeMessage] in monitoring, if not found it will get [WelcomeMessage]
     * from preferences, if not found it will use the default message.
     * @param brandId brandId used to look up the welcome message
     * @return [WelcomeMessage]
     */
    fun getMessage(brandId: String): WelcomeMessage {
        val helper = MonitoringFacade
        val monitoringEnabled = helper.monitoring.isReady()
        // When monitoring is enabled, its entry wins. A null entry falls through to preferences.
        if (monitoringEnabled && helper.monitoring.welcomeMessageMap.containsKey(brandId)) {
            val welcomeMessage = helper
                .monitoring
                .welcomeMessageMap[brandId] as WelcomeMessage?
            welcomeMessage?.let { return it }
        }
        val json = preferences.getString(
            "welcome.message" + brandId, ""
        )
        // Stored JSON with blank content counts as absent, so the default message is used.
        val welcomeMessage = if (json.isNullOrBlank()) null else {
            parseJson(json).takeIf { it.content?.isNotBlank() == true }
        }
        return welcomeMessage ?: defaultMessage()
    }
    /**
     * Gets the tracked [WelcomeMessage.MessageFrequency] from Monitoring
     * if available otherwise gets it from preferences, falling back to the
     * default message's [WelcomeMessage.MessageFrequency]
     * @return [WelcomeMessage.MessageFrequency]
     */
    fun getFrequency(brandId: String): WelcomeMessage.MessageFrequency {
        val helper = MonitoringFacade
        val monitoringEnabled = helper.monitoring.isReady()
        if (monitoringEnabled && helper.monitoring.welcomeMessageMap.containsKey(brandId)) {
            val welcomeMessage = helper
                .monitoring
                .welcomeMessageMap[brandId] as WelcomeMessage?
            welcomeMessage?.let { return it.messageFrequency }
        }
        val message = defaultMessage()
        val welcomeFrequency = preferences.getInt(
            "welcome.message.frequency" + brandId, -1
        )
        // Only ordinals 0 and 1 are accepted. An unset value (-1) or anything from 2 up falls back
        // to the default message's frequency.
        return if (welcomeFrequency < 0 || welcomeFrequency >= 2) {
            message.messageFrequency
        } else {
            WelcomeMessage.MessageFrequency.fromOrdinal(welcomeFrequency)
        }
    }

    /**
     * Cancels pending tasks
     */
    @Synchronized
    fun cancelPending() {
        // Only delayed sends are tracked, so immediate ones cannot be cancelled here.
        pendingTasks.forEach {
            if(!it.isCancelled && !it.isDone) {
                // Passing true interrupts a send that is already running.
                it.cancel(true)
            }
        }
        // Clearing drops finished futures so the list does not grow across requests.
        pendingTasks.clear()
    }

    /**
     * Schedules a [WelcomeMessage] intent broadcast to be sent to all listeners,
     * after the configured delay if there is one
     * @param brandId brandId used to send the welcome message intent
     */
    @Synchronized
    fun scheduleRequest(brandId: String) {
        val delay = delayProvider()
        val task = DelayedRequest(brandId, messageSender)
        // With zero or negative delay the send still runs on the executor thread, not the
        // caller's.
        if(delay <= 0) {
            executor.execute(task)
        } else {
            val future: ScheduledFuture<*> = executor.schedule(
                task,
                delay,
                TimeUnit.SECONDS
            )
            // Synchronized with cancelPending, so a future cannot be added while the list is being
            // cleared.
            pendingTasks.add(future)
        }
    }

    fun clearPreferences() {
        // commit returns only once the write has finished, unlike apply.
        preferences.edit()
            .clear()
            .commit()
    }

}
