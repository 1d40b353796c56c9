package com.evdedex.infra.messaging_ui.fragment

import app.appointment.AppointmentInitInfo

/** The conversation screen as the scheduler's handler sees it: it shows the scheduler and closes it. */
interface ConversationViewCallback {
    fun showEvreVo(info: AppointmentInitInfo)
    fun close()
}
