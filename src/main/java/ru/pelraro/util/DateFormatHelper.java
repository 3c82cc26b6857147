/*
 * Turns millisecond timestamps into display and header strings, using Android DateFormat and
 * DateUtils, SimpleDateFormat and the app's month-name resources. A lazily created singleton holds
 * two GregorianCalendars that formatSmart overwrites on each call, one set to the target time and
 * one set to now. reset moves those calendars to the current default time zone, and resetFormats
 * does the same for the shared dotted-date format. Every other helper is static and builds its
 * result from the calendar or time it is given.
 */
package ru.pelraro.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.my.mail.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatHelper {

	/**
	 * Created lazily by getInstance; it is volatile so that the double-checked locking there
	 * publishes a fully built instance.
	 */
	private volatile static DateFormatHelper INSTANCE = null;
	/**
	 * Shared by every formatDateDotted call; resetFormats is the only place that changes its time
	 * zone after creation.
	 */
	private static final SimpleDateFormat DOT_DATE_FORMAT = new SimpleDateFormat(
			"dd.MM.yyyy");

	/**
	 * formatSmart overwrites the times of these two calendars on every call; updateTimeZone
	 * changes their zone.
	 */
	private GregorianCalendar nowCalendar;
	private GregorianCalendar targetCalendar;

	public static DateFormatHelper getInstance() {
		if (INSTANCE == null) {
			synchronized (DateFormatHelper.class) {
				if (INSTANCE == null) {
					INSTANCE = new DateFormatHelper();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Does nothing before the first getInstance call, so it never creates the singleton.
	 */
	public synchronized static void reset() {
		if (INSTANCE != null) {
			getInstance().updateTimeZone();
		}
	}

	public static void resetFormats() {
		DOT_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
	}

	private DateFormatHelper() {
		nowCalendar = new GregorianCalendar();
		targetCalendar = new GregorianCalendar();
	}

	private void updateTimeZone() {
		nowCalendar.setTimeZone(TimeZone.getDefault());
		targetCalendar.setTimeZone(TimeZone.getDefault());
	}

	/**
	 * Zero-pads both fields to two digits: 9:05 gives "09:05" and 14:30 gives "14:30".
	 */
	private static String formatTime(GregorianCalendar gc) {
		int hrs = gc.get(Calendar.HOUR_OF_DAY);
		int min = gc.get(Calendar.MINUTE);
		StringBuffer sb = new StringBuffer();
		if (hrs < 10) {
			sb.append('0');
		}
		sb.append(hrs).append(':');
		if (min < 10) {
			sb.append('0');
		}
		sb.append(min);
		return sb.toString();
	}

	private static String formatTimeLocale(GregorianCalendar gc, Context context) {
		return DateFormat.getTimeFormat(context).format(gc.getTime());
	}

	/**
	 * With abbr false, it appends DateUtils.getMonthString with LENGTH_MEDIUM and never touches
	 * context. With abbr true, it reads the app's month array at mnth + 1, so January, where MONTH
	 * is 0, uses element 1.
	 */
	private static String formatDayMonth(GregorianCalendar gc, boolean abbr,
			Context context) {
		int dy = gc.get(Calendar.DAY_OF_MONTH);
		int mnth = gc.get(Calendar.MONTH);
		StringBuffer sb = new StringBuffer();
		int len = abbr ? DateUtils.LENGTH_LONG : DateUtils.LENGTH_MEDIUM;
		sb.append(dy).append(' ');
		if(!abbr) {
			sb.append(DateUtils.getMonthString(mnth, len));
		} else {
			sb.append(context.getResources().getStringArray(R.array.entryvalues_months_format_date)[mnth + 1]);
		}
		return sb.toString();
	}

	/**
	 * Passes true to formatDayMonth whatever abbr holds, so context must be non-null; it then adds
	 * a space and the year.
	 */
	public static String formatDateWithYear(GregorianCalendar gc, boolean abbr,
			Context context) {
		return formatDayMonth(gc, true, context) + " " + gc.get(Calendar.YEAR);
	}

	private static String formatDateDotted(GregorianCalendar gc) {
		return DOT_DATE_FORMAT.format(gc.getTime());
	}

	private static String formatDateLocale(GregorianCalendar gc, Context context) {
		return DateFormat.getDateFormat(context).format(gc.getTime());
	}

	/**
	 * Zero or negative times give an empty string instead of a formatted epoch.
	 */
	public String formatDateTime(long timeInMilliseconds, Context context) {
		if (timeInMilliseconds <= 0) {
			return "";
		}
		return DateUtils.formatDateTime(context, timeInMilliseconds,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
	}

	/**
	 * Same year and same day of year gives the locale time; same year but another day gives the
	 * day and the medium month name; any other year gives the locale date. The middle branch
	 * passes a null context, which formatDayMonth does not use when abbr is false.
	 */
	public String formatSmart(long timeInMilliseconds, Context context) {
		targetCalendar.setTimeInMillis(timeInMilliseconds);
		nowCalendar.setTimeInMillis(System.currentTimeMillis());
		if (targetCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
			if (targetCalendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR)) {
				return formatTimeLocale(targetCalendar, context);
			} else {
				return formatDayMonth(targetCalendar, false, null);
			}
		} else {
			return formatDateLocale(targetCalendar, context);
		}
	}

	/**
	 * Formats the whole date but keeps only the text from "GMT" onwards, an offset such as
	 * GMT+0300, then URL-encodes it so that '+' becomes %2B.
	 */
	public static String formatHttpDate(long timeInMilliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss 'GMT'Z", Locale.getDefault());
		String result = sdf.format(timeInMilliseconds);
		int startPosition = result.indexOf("GMT");
		int endPosition = result.length();
		result = result.substring(startPosition, endPosition);
		return URLEncoder.encode(result);
	}

    /**
     * The ru_RU locale gets a 24-hour pattern with a literal "г." after the year; every other
     * locale gets a 12-hour clock with an AM/PM marker. Both patterns end with a ZZZZZ zone field.
     */
    public static String formatEmailDate(long timeInMilliseconds) {
        SimpleDateFormat sdf;
        if(Locale.getDefault().equals(new Locale("ru", "RU")))   {
            sdf = new SimpleDateFormat("EEEE, dd MMMM yyyy'г.', HH:mm ZZZZZ", Locale.getDefault());
        }else{
            sdf = new SimpleDateFormat("EEEE, dd MMMM yyyy, hh:mma ZZZZZ", Locale.getDefault());
        }
        return sdf.format(timeInMilliseconds);
    }
}
