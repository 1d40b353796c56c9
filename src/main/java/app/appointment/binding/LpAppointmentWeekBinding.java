/*
 * Wraps the week calendar layout, whose root is a `LinearLayout`, in a binding. Both `inflate`
 * overloads end in `bind`, which performs no id lookups. `bind` casts the root and uses it as both
 * the root and `weekLayout`.
 */
package app.appointment.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import evrevo.R;

public final class LpAppointmentWeekBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout weekLayout;

  private LpAppointmentWeekBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout weekLayout) {
    this.rootView = rootView;
    this.weekLayout = weekLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from any parent.
   */
  @NonNull
  public static LpAppointmentWeekBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LpAppointmentWeekBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.lp_appointment_calendar_week_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LpAppointmentWeekBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // `weekLayout` is the root itself; a root of any other type fails this cast.
    LinearLayout weekLayout = (LinearLayout) rootView;

    return new LpAppointmentWeekBinding((LinearLayout) rootView, weekLayout);
  }
}
