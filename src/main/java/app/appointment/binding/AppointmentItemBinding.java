/*
 * Gives typed access to the views of the appointment list item layout. `inflate` builds the layout
 * and passes its root to `bind`, which looks up each required child by id and returns the binding.
 * If any lookup finds nothing, `bind` throws, naming the missing id. The root view itself serves
 * as `containerLayout`, and all fields are set once by the private constructor.
 */
package app.appointment.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;

import evrevo.R;

import com.evdedex.lpappointmentscheduler.views.CustomTextView;

public final class AppointmentItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CustomTextView appointmentDescription;

  @NonNull
  public final ImageView appointmentImage;

  @NonNull
  public final CustomTextView appointmentTime;

  @NonNull
  public final CustomTextView appointmentTitle;

  /**
   * The same object as the root view, since `bind` assigns it from `rootView` rather than from a
   * lookup.
   */
  @NonNull
  public final ConstraintLayout containerLayout;

  @NonNull
  public final Flow constraintFlow;

  /**
   * Private, so instances come only from `bind`, which has already checked every argument for
   * null.
   */
  private AppointmentItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull CustomTextView appointmentDescription, @NonNull ImageView appointmentImage,
      @NonNull CustomTextView appointmentTime, @NonNull CustomTextView appointmentTitle,
      @NonNull ConstraintLayout containerLayout, @NonNull Flow constraintFlow) {
    this.rootView = rootView;
    this.appointmentDescription = appointmentDescription;
    this.appointmentImage = appointmentImage;
    this.appointmentTime = appointmentTime;
    this.appointmentTitle = appointmentTitle;
    this.containerLayout = containerLayout;
    this.constraintFlow = constraintFlow;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attach set to false and then adds the root by hand if asked. Passing `parent` to
   * the inflater still lets it build layout params for the root.
   */
  @NonNull
  public static AppointmentItemBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.appointment_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppointmentItemBinding bind(@NonNull View rootView) {
    // Holds the id of the most recent lookup, so after a `break` the code after the block can name
    // exactly the view that was not found.
    int id;
    // Each `break` skips the `return` and jumps to the throw below, so the method returns only
    // when every lookup succeeds.
    missingId: {
      id = R.id.appointmentDescription;
      CustomTextView appointmentDescription = rootView.findViewById(id);
      if (appointmentDescription == null) {
        break missingId;
      }

      id = R.id.appointmentImage;
      ImageView appointmentImage = rootView.findViewById(id);
      if (appointmentImage == null) {
        break missingId;
      }

      id = R.id.appointmentTime;
      CustomTextView appointmentTime = rootView.findViewById(id);
      if (appointmentTime == null) {
        break missingId;
      }

      id = R.id.appointmentTitle;
      CustomTextView appointmentTitle = rootView.findViewById(id);
      if (appointmentTitle == null) {
        break missingId;
      }

      // No lookup is done here: the root is cast directly, so a root that is not a
      // `ConstraintLayout` fails with `ClassCastException`.
      ConstraintLayout containerLayout = (ConstraintLayout) rootView;

      id = R.id.constraintFlow;
      Flow constraintFlow = rootView.findViewById(id);
      if (constraintFlow == null) {
        break missingId;
      }

      return new AppointmentItemBinding((ConstraintLayout) rootView, appointmentDescription,
          appointmentImage, appointmentTime, appointmentTitle, containerLayout, constraintFlow);
    }
    // `getResourceName` turns the numeric id into its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
