/*
 * Date helpers: differences in milliseconds and rounded seconds, truncation to midnight,
 * fixed-pattern parsing and formatting, and a time zone held separately for each thread, which
 * that thread sets and clears itself.
 */
package telnovo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Datetime {
	/**
	 * Each thread sees only the value it set; a thread that never set one gets null.
	 */
	private static final ThreadLocal<TimeZone> THREAD_TIMEZONE = new ThreadLocal<>();

	/** segundos (arredondados) de d até agora */
	public static long untilNowInSecond(Date d) {
		// Dividing by 1000.0 keeps the fraction so Math.round can round it, e.g. 1500 ms gives 2
		// and 1499 ms gives 1; a d in the future gives a negative count.
		return Math.round(dateDiffInMiliSeconds(new Date(), d) / 1000.0);
	}

	public static long secondsUntilNow(Date d) {
		return untilNowInSecond(d);
	}

	public static TimeZone getThreadTimezone() {
		return THREAD_TIMEZONE.get();
	}

	/** null limpa o fuso da thread */
	public static void setThreadTimezone(TimeZone tz) {
		// Removing the entry instead of storing null means a reused thread carries no leftover
		// zone.
		if (tz == null)
			THREAD_TIMEZONE.remove();
		else
			THREAD_TIMEZONE.set(tz);
	}

	/** a - b */
	public static long dateDiffInMiliSeconds(Date a, Date b) {
		return a.getTime() - b.getTime();
	}

	public static Date toDate_YYYY_MM_DD(String s) throws ParseException {
		// The formatters and trunc use the JVM default zone, not the thread zone set above.
		return new SimpleDateFormat("yyyy-MM-dd").parse(s);
	}

	/** meia-noite do dia; null continua null */
	public static Date trunc(Date d) {
		if (d == null)
			return null;
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static String toStr_YYYY_MM_DD(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	public static String toStr_YYYY_MM_DD_HH_MM_SS(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	public static String toStr_YYYY_MM_DD_HH_MM_SS_SSS(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d);
	}
}
