/*
 * Inflates the date picker layout and looks up each of its views by id once, keeping them as
 * public final fields so the activity can reach them without repeated lookups. inflate() casts the
 * inflated root to LinearLayout, so the layout's root must be a LinearLayout or a
 * ClassCastException is thrown. Because the constructor uses findViewById, a view missing from the
 * layout leaves its field null instead of failing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evdedex.lpdatepicker.CalendarRangeView;
import com.evdedex.lpdatepicker.R;

/**
 * Typed holder for the views of the date picker's activity layout.
 */
public final class ActivityDatePickerBinding {
  @NonNull
  private final LinearLayout rootView;

  public final TextView tvHeader;
  public final Spinner spMonth;
  public final Spinner spYear;
  public final CalendarRangeView calendarView;
  public final View bottomWrapper;
  public final TextView tvStartDate;
  public final TextView tvStartDayOfWeek;
  /**
   * Typed as a plain View, so any view type with this id fits.
   */
  public final View imgArrow;
  public final TextView tvEndDate;
  public final TextView tvEndDayOfWeek;
  public final Button btnCancel;
  public final Button btnConfirm;

  private ActivityDatePickerBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    tvHeader = rootView.findViewById(R.id.tvHeader);
    spMonth = rootView.findViewById(R.id.spMonth);
    spYear = rootView.findViewById(R.id.spYear);
    calendarView = rootView.findViewById(R.id.calendarView);
    bottomWrapper = rootView.findViewById(R.id.bottomWrapper);
    tvStartDate = rootView.findViewById(R.id.tvStartDate);
    tvStartDayOfWeek = rootView.findViewById(R.id.tvStartDayOfWeek);
    imgArrow = rootView.findViewById(R.id.imgArrow);
    tvEndDate = rootView.findViewById(R.id.tvEndDate);
    tvEndDayOfWeek = rootView.findViewById(R.id.tvEndDayOfWeek);
    btnCancel = rootView.findViewById(R.id.btnCancel);
    btnConfirm = rootView.findViewById(R.id.btnConfirm);
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDatePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToRoot false, the root comes back unattached and the caller
    // places it.
    return new ActivityDatePickerBinding(
        (LinearLayout) inflater.inflate(R.layout.activity_date_picker, null, false));
  }
}
