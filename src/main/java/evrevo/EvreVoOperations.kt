package evrevo

import android.widget.ImageView
import app.appointment.Appointment

/**
 * The host app implements this. The scheduler calls it to close, to confirm the chosen slot and to
 * load images.
 */
interface EvreVoOperations {
    /**
     * Closes the Appointment Scheduler
     */
    fun close()

    /**
     * Confirms the consumer's appointment.
     * @param appointment Appointment that the user selected
     */
    fun confirmAppointment(appointment: Appointment)

    /**
     * Loads the image at the given URL into the ImageView.
     * @param imageView ImageView where the image should be loaded
     * @param imageUrl URL of the image
     */
    fun loadImage(imageView: ImageView, imageUrl: String?)
}
