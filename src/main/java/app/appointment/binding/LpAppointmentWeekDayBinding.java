/*
 * Wraps the single-view week day layout, whose root is a `CustomTextView`. `inflate` creates the
 * layout and passes it to `bind`, which casts the root. The same view is stored as both `rootView`
 * and `textView`.
 */
package app.appointment.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import evrevo.R;

import com.evdedex.lpappointmentscheduler.views.CustomTextView;

public final class LpAppointmentWeekDayBinding {
  @NonNull
  private final CustomTextView rootView;

  @NonNull
  public final CustomTextView textView;

  private LpAppointmentWeekDayBinding(@NonNull CustomTextView rootView,
      @NonNull CustomTextView textView) {
    this.rootView = rootView;
    this.textView = textView;
  }

  @NonNull
  public static LpAppointmentWeekDayBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.lp_appointment_week_day_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LpAppointmentWeekDayBinding bind(@NonNull View rootView) {
    // Makes a null root fail with a clear "rootView" message rather than at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is needed because the layout's root is the text view itself.
    CustomTextView textView = (CustomTextView) rootView;

    return new LpAppointmentWeekDayBinding((CustomTextView) rootView, textView);
  }
}
