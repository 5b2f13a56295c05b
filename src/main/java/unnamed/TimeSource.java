package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

/** The current local date and time, as the sunlight colours need them. */
public class TimeSource {
	public static final TimeSource instance = new TimeSource();

	public int getDayOfYear() {
		return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}

	public int getHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return Calendar.getInstance().get(Calendar.MINUTE);
	}

	public int getSecond() {
		return Calendar.getInstance().get(Calendar.SECOND);
	}

	/** Offset of the local zone from UTC now, daylight saving included. */
	public long getZoneOffsetMillis() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}
}
