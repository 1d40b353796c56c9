package app.appointment

import androidx.lifecycle.b0_2
import androidx.lifecycle.c0_2

class AppointmentViewModelFactory(private val appointmentInfo: AppointmentInitInfo) : c0_2.b_2 {

    override fun <T : b0_2> a(modelClass: Class<T>): T {
        // Only EvreVoViewModel or one of its supertypes can be built; any other
        // class throws.
        if (!modelClass.isAssignableFrom(EvreVoViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        @Suppress("UNCHECKED_CAST")
        return EvreVoViewModel(appointmentInfo) as T
    }
}
