package info.fastpace.utils;

import java.util.Calendar;

public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * @return the start of the month (1st, 00:00:00.000, default time zone) that holds the time
	 */
	public static long getMonth(long timeMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
