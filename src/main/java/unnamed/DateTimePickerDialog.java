/*
 * Shows a date picker, plus a 24-hour time picker when setShowTime(true) was called before show.
 * Both are seeded from the calendar set through setDate. OK writes the picked values back into
 * that calendar, zeroes seconds and milliseconds, and deliver derives names, formatted times and
 * the zone offset before calling onDateTimeSet and then onDateSet. The Cancel button and a
 * cancelled dialog both call onCancel. The optional Clear button calls onClear and then onCleared
 * and leaves the calendar unchanged.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date (and optionally time) picker dialog. OK hands the listener the chosen moment, Cancel
 * calls onCancel, and Clear (when clearable) calls onClear/onCleared.
 */
public class DateTimePickerDialog {

	/**
	 * Callbacks; override the ones needed. The moment comes as: dialog, calendar, date, year,
	 * day name, month name, day of month, day of week (1 = Sunday), time "HH:mm", time
	 * "HH:mm:ss", second, minute, hour, zone offset (minutes) and zone id.
	 */
	public abstract static class DateTimeListener {
		public void onDateTimeSet(Dialog dialog, Calendar calendar, Date date, int year, String dayName, String monthName,
				int dayOfMonth, int dayOfWeek, String time, String timeWithSeconds, int second, int minute, int hour,
				int zoneOffset, String zoneId) {
		}

		public void onDateSet(Dialog dialog, Calendar calendar, Date date, int year, String dayName, String monthName,
				int dayOfMonth, int dayOfWeek, String time, String timeWithSeconds, int second, int minute, int hour,
				int zoneOffset, String zoneId) {
		}

		public void onCancel() {
		}

		public void onClear() {
		}

		public void onCleared() {
		}
	}

	public final Context context;
	public final DateTimeListener listener;
	/**
	 * Serves as both the initial value and the result. OK changes it in place, and the listener
	 * receives this same object.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private boolean showTime;
	private boolean clearable;

	public DateTimePickerDialog(Context context, DateTimeListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public void setClearable(boolean clearable) {
		this.clearable = clearable;
	}

	/** The moment shown first; null keeps the current time. */
	public void setDate(Date date) {
		// setTime changes only the instant; the calendar keeps its default time zone.
		if (date != null) calendar.setTime(date);
	}

	public void setDate(Calendar c) {
		// Copies only the instant from c. c's time zone is not taken over.
		if (c != null) calendar.setTimeInMillis(c.getTimeInMillis());
	}

	public void setCalendar(Calendar c) {
		setDate(c);
	}

	public void show() {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		final DatePicker datePicker = new DatePicker(context);
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		content.addView(datePicker);
		// The time picker is always built and seeded, but it is added to the layout and read only
		// when showTime is true.
		final TimePicker timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));
		if (showTime) content.addView(timePicker);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(content);

		AlertDialog.Builder b = new AlertDialog.Builder(context)
				.setView(scroll)
				.setPositiveButton(android.R.string.ok, (d, w) -> {
					// Sets only year, month and day, with the month 0-based in both the picker and
					// Calendar. When the time is hidden, hour and minute stay as they were set
					// before show.
					calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
					if (showTime) {
						calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
						calendar.set(Calendar.MINUTE, timePicker.getMinute());
					}
					// Seconds and milliseconds are always zeroed, so the listener's second is 0
					// and timeWithSeconds ends in ":00".
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					deliver((Dialog) d);
				})
				.setNegativeButton(android.R.string.cancel, (d, w) -> listener.onCancel())
				.setOnCancelListener(d -> listener.onCancel());
		if (clearable) {
			// Clear does not touch the calendar, and nothing is delivered for it.
			b.setNeutralButton(com.obdera.oruxmapsbeta.R.string.reset_date, (d, w) -> {
				listener.onClear();
				listener.onCleared();
			});
		}
		b.show();
	}

	public void display() {
		show();
	}

	private void deliver(Dialog dialog) {
		Date date = calendar.getTime();
		Locale locale = Locale.getDefault();
		TimeZone tz = calendar.getTimeZone();
		String dayName = new SimpleDateFormat("EEEE", locale).format(date);
		String monthName = new SimpleDateFormat("MMMM", locale).format(date);
		String time = new SimpleDateFormat("HH:mm", locale).format(date);
		String timeSeconds = new SimpleDateFormat("HH:mm:ss", locale).format(date);
		// The offset is in minutes and includes daylight saving at that instant. For example,
		// 7200000 ms gives 120.
		int offset = tz.getOffset(date.getTime()) / 60000;
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int second = calendar.get(Calendar.SECOND);
		int minute = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		listener.onDateTimeSet(dialog, calendar, date, year, dayName, monthName, day, dayOfWeek, time, timeSeconds,
				second, minute, hour, offset, tz.getID());
		// Called with the same arguments right after onDateTimeSet, so a listener overriding both
		// receives the moment twice.
		listener.onDateSet(dialog, calendar, date, year, dayName, monthName, day, dayOfWeek, time, timeSeconds,
				second, minute, hour, offset, tz.getID());
	}
}
