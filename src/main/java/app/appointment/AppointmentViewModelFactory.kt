package app.appointment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AppointmentViewModelFactory(private val appointmentInfo: AppointmentInitInfo) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only EvreVoViewModel or one of its supertypes can be built; any other
        // class throws.
        if (!modelClass.isAssignableFrom(EvreVoViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        @Suppress("UNCHECKED_CAST")
        return EvreVoViewModel(appointmentInfo) as T
    }
}
