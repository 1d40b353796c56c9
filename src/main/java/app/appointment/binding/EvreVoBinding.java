/*
 * Gives typed access to the views of the appointment scheduler screen layout. `inflate` creates
 * the layout and hands the root to `bind`. `bind` looks up ten child views in a fixed order and
 * treats the root as `container`. It throws at the first child it cannot find. The resulting
 * object keeps all eleven views plus the root for callers to read.
 */
package app.appointment.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import evrevo.R;

import com.evdedex.lpappointmentscheduler.views.CustomButton;
import com.evdedex.lpappointmentscheduler.views.CustomTextView;
import com.evdedex.lpappointmentscheduler.views.LPAppointmentWeekDayView;
import com.evdedex.lpappointmentscheduler.views.LPAppointmentWeekView;

public final class EvreVoBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView appointmentList;

  @NonNull
  public final ConstraintLayout evreVoHeader;

  /**
   * Refers to the root view itself, so `getRoot()` and this field return the same object.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final LPAppointmentWeekView appointmentWeekView;

  @NonNull
  public final CustomButton buttonConfirm;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final View divider;

  @NonNull
  public final CustomTextView headerDate;

  @NonNull
  public final CustomTextView headerTitle;

  @NonNull
  public final CustomTextView weekDateView;

  @NonNull
  public final LPAppointmentWeekDayView weekView;

  /**
   * Private, so the only way to get an instance is through `bind`, which checks every view for
   * null first.
   */
  private EvreVoBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView appointmentList, @NonNull ConstraintLayout evreVoHeader,
      @NonNull ConstraintLayout container, @NonNull LPAppointmentWeekView appointmentWeekView,
      @NonNull CustomButton buttonConfirm, @NonNull ImageView closeButton, @NonNull View divider,
      @NonNull CustomTextView headerDate, @NonNull CustomTextView headerTitle,
      @NonNull CustomTextView weekDateView, @NonNull LPAppointmentWeekDayView weekView) {
    this.rootView = rootView;
    this.appointmentList = appointmentList;
    this.evreVoHeader = evreVoHeader;
    this.container = container;
    this.appointmentWeekView = appointmentWeekView;
    this.buttonConfirm = buttonConfirm;
    this.closeButton = closeButton;
    this.divider = divider;
    this.headerDate = headerDate;
    this.headerTitle = headerTitle;
    this.weekDateView = weekDateView;
    this.weekView = weekView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The layout is inflated unattached and added to `parent` only when `attachToParent` is true.
   * With a `parent` given, the root still gets layout params suited to it.
   */
  @NonNull
  public static EvreVoBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.appointment_scheduler_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvreVoBinding bind(@NonNull View rootView) {
    // Tracks which id is being looked up, so the error after the labeled block reports the first
    // view that was missing.
    int id;
    // Lookups run in the order written and stop at the first null. For example, if both
    // `closeButton` and `divider` are missing, the message names only `closeButton` because it is
    // checked first.
    missingId: {
      id = R.id.appointment_list;
      RecyclerView appointmentList = rootView.findViewById(id);
      if (appointmentList == null) {
        break missingId;
      }

      id = R.id.evreVoHeader;
      ConstraintLayout evreVoHeader = rootView.findViewById(id);
      if (evreVoHeader == null) {
        break missingId;
      }

      // Assigned by casting the root rather than by a lookup, so it needs no null check but does
      // need the root to be a `ConstraintLayout`.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.appointmentWeekView;
      LPAppointmentWeekView appointmentWeekView = rootView.findViewById(id);
      if (appointmentWeekView == null) {
        break missingId;
      }

      id = R.id.buttonConfirm;
      CustomButton buttonConfirm = rootView.findViewById(id);
      if (buttonConfirm == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageView closeButton = rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.headerDate;
      CustomTextView headerDate = rootView.findViewById(id);
      if (headerDate == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      CustomTextView headerTitle = rootView.findViewById(id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.weekDateView;
      CustomTextView weekDateView = rootView.findViewById(id);
      if (weekDateView == null) {
        break missingId;
      }

      id = R.id.weekView;
      LPAppointmentWeekDayView weekView = rootView.findViewById(id);
      if (weekView == null) {
        break missingId;
      }

      // Reached only after all ten lookups returned non-null views, which keeps the `@NonNull`
      // promise on every field.
      return new EvreVoBinding((ConstraintLayout) rootView, appointmentList,
          evreVoHeader, container, appointmentWeekView, buttonConfirm, closeButton,
          divider, headerDate, headerTitle, weekDateView, weekView);
    }
    // Resolves the failing id to its resource name so the `NullPointerException` message shows the
    // name instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
