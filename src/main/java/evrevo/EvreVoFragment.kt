package evrevo

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.appointment.binding.EvreVoBinding
import db.AppointmentListAdapter
import evrevo.logging.Logger
import app.appointment.AppointmentInitInfo
import app.appointment.EvreVoViewModel
import app.appointment.AppointmentViewModelFactory

/**
 * This is the main Fragment for the Appointment Scheduler. Clients can add this Fragment to their own Activity.
 */
class EvreVoFragment : Fragment() {
    private lateinit var appointmentListAdapter: AppointmentListAdapter // Adapter for appointment list recycler view
    private var binding: EvreVoBinding? = null
    private var oldOrientation = -1
    private var initInfo: AppointmentInitInfo? = null
    private lateinit var viewModel: EvreVoViewModel
    private var viewModelFactory: AppointmentViewModelFactory? = null

    /**
     * Creates observer relationships between the Fragment and ViewModel
     */
    private fun observeViewModel() {
        Logger.debug(TAG, "addViewModelObservers: Setting LiveData observers")

        // Observers are tied to viewLifecycleOwner, so they are removed when the view is
        // destroyed, before onDestroyView clears binding.
        viewModel.title.observe(viewLifecycleOwner) { title -> binding!!.headerTitle.text = title }
        viewModel.headerDate.observe(viewLifecycleOwner) { date ->
            binding!!.headerDate.text = date
        }
        // A null value leaves the button's enabled state as it was.
        viewModel.slotSelected.observe(viewLifecycleOwner) { confirmEnabled ->
            if (confirmEnabled != null) { binding!!.buttonConfirm.isEnabled = confirmEnabled }
        }
        viewModel.weekDate.observe(viewLifecycleOwner) { weekDate -> binding!!.weekDateView.text = weekDate }
        viewModel.slots.observe(viewLifecycleOwner) { appointments ->
            if (appointments != null) {
                appointmentListAdapter.submitList(appointments)
                // The whole list is redrawn after each replacement, whatever changed.
                appointmentListAdapter.notifyDataSetChanged()
                Logger.debug(TAG, "Loaded " + appointments.size + " appointment slots into the view")
            }
        }
    }

    /**
     * Closes Appointment Scheduler through its operations, or by removing the Fragment from its parent Activity
     */
    private fun closeEvreVo() {
        // Host operations take precedence. The fallback only removes this Fragment and leaves the
        // Activity running.
        if (initInfo?.operations != null) {
            initInfo?.operations?.close()
        } else {
            // Fallback to removing just the Fragment
            this.activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        }
        // Runs on both paths, so the orientation lock is released however the scheduler closes.
        restoreOriginalOrientation()
    }

    /**
     * @return EvreVoBinding for this class
     */
    private fun getBinding(): EvreVoBinding {
        return binding!!
    }

    /**
     * Saves current activity orientation and locks Activity layout to it
     */
    private fun holdCurrentOrientation() {
        // Hold device in current orientation (Landscape or Portrait)
        val config = resources.configuration.orientation
        Logger.debug(TAG, "holdCurrentOrientation: config = " + if (config == Configuration.ORIENTATION_PORTRAIT) "Configuration.ORIENTATION_PORTRAIT" else "Configuration.ORIENTATION_LANDSCAPE")
        Logger.debug(TAG, "holdCurrentOrientation: old orientation = ${requireActivity().requestedOrientation}")
        // -1 means nothing is saved yet. Only the first onStart records the activity's own
        // orientation, because later calls would read the orientation this Fragment has already
        // locked.
        if (oldOrientation == -1) oldOrientation = requireActivity().requestedOrientation
        Logger.debug(TAG, "holdCurrentOrientation: Getting old orientation: $oldOrientation")
        // Any other configuration value leaves the requested orientation unchanged.
        if (config == Configuration.ORIENTATION_PORTRAIT) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (config == Configuration.ORIENTATION_LANDSCAPE) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    private fun initViews() {
        Logger.debug(TAG, "initViews: Initializing views")

        if (context != null) {
            getBinding().apply {
                appointmentWeekView.initialize(requireContext(), viewModel, initInfo)
                closeButton.setOnClickListener { closeEvreVo() }
                buttonConfirm.setOnClickListener {
                    // With no selection, confirm skips confirmAppointment but still closes the
                    // scheduler.
                    viewModel.selectedSlot.value?.let {
                        Logger.info(TAG, "Consumer confirmed appointment: $it")

                        this@EvreVoFragment.initInfo?.operations?.confirmAppointment(it)
                    }
                    closeEvreVo()
                }
            }
        } else {
            Logger.error(TAG, "initViews: context is null. Closing Appointment Scheduler")
            closeEvreVo()
        }
    }

    /**
     * Restores activity to the orientation it was in before holdCurrentOrientation()
     */
    private fun restoreOriginalOrientation() {
        Logger.debug(TAG, "restoreOriginalOrientation: oldOrientation = $oldOrientation")
        requireActivity().requestedOrientation = oldOrientation
    }

    /**
     * Makes sure Fragment layout is locked while the Fragment is active
     */
    override fun onStart() {
        super.onStart()
        holdCurrentOrientation()
    }

    /**
     * Releases the orientation lock while the Fragment is not started; onStart locks it again
     */
    override fun onStop() {
        restoreOriginalOrientation()
        super.onStop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = EvreVoBinding.inflate(inflater, container, false)
        // The host must store the init info under exactly this key. A missing key closes the
        // scheduler.
        initInfo = arguments?.getParcelable("LPAppointmentInitInfo")
        if (initInfo == null) {
            Logger.warning(TAG, "LPAppointmentInfo is null. Closing Appointment Scheduler")
            closeEvreVo()
        } else {
            viewModelFactory = AppointmentViewModelFactory(initInfo!!)
            // Scoped to this Fragment, so the same ViewModel is reused when the view is recreated,
            // for example on rotation.
            viewModel = ViewModelProvider(this, viewModelFactory!!).get(EvreVoViewModel::class.java)

            // Create and set appointment list adapter
            appointmentListAdapter = initInfo?.let { AppointmentListAdapter(it) }!!
            binding!!.appointmentList.adapter = appointmentListAdapter
            binding!!.appointmentList.addItemDecoration(DividerItemDecoration(requireContext(), RecyclerView.VERTICAL))
            // Must run after viewModel and appointmentListAdapter are assigned, because both are
            // lateinit and the observers and views read them.
            observeViewModel()
            initViews()
        }

        // The view is returned even when the scheduler is closing, because onCreateView must
        // return a non-null View.
        return binding!!.root
    }


    /**
     * When the Fragment's view is destroyed, make sure to reset binding
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // After this, getBinding() and binding!! throw until onCreateView inflates a new binding.
        binding = null
    }

    companion object {
        var TAG = EvreVoFragment::class.java.simpleName
    }
}
