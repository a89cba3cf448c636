package evnedor.commons.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendars from Calendar.getInstance() use the default zone and locale unless a TimeZone is
 * passed. Month arguments are 0-based throughout, as in Calendar.
 */
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {

	private static final String TIME_SHORT_FORMAT_PATTERN = "HH:mm";
	private static final String DATETIME_SHORT_FORMAT_PATTERN = "dd/MM/yyyy HH:mm";
	private static final String DATETIME_SHORT_USUAL_FORMAT_PATTERN = "dd/MM/yyyy 'às' HH:mm'h'";
	private static final String DATETIME_LONG_FORMAT_PATTERN = "dd/MM/yyyy HH:mm:ss.SSS";
	private static final String DATE_FORMAT_PATTERN = "dd/MM/yyyy";

	private static final String DATETIME_FORMAT_PATTERN = "dd/MM/yyyy HH:mm:ss";
	
	/**
	 * Evaluated at class load in the default zone: 1 January 9999 00:00:00.000. It lies inside the
	 * MySQL range below.
	 */
	public static final Date END_OF_WORLD = endOfWorld();

	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe. Every use of these shared
	 * instances synchronises on the instance itself. All of them use the default locale and the
	 * default zone as of class load.
	 */
	private static final SimpleDateFormat dfFileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	private static final SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_PATTERN);
	private static final SimpleDateFormat dfTimeShort = new SimpleDateFormat(TIME_SHORT_FORMAT_PATTERN);
	private static final SimpleDateFormat dfDtTmSh = new SimpleDateFormat(DATETIME_SHORT_FORMAT_PATTERN);
	private static final SimpleDateFormat dfDtTmShU = new SimpleDateFormat(DATETIME_SHORT_USUAL_FORMAT_PATTERN);
	private static final SimpleDateFormat dfDtTm = new SimpleDateFormat(DATETIME_FORMAT_PATTERN);
	private static final SimpleDateFormat dfDtTmLong = new SimpleDateFormat(DATETIME_LONG_FORMAT_PATTERN);
	private static final SimpleDateFormat dfDtLong = new SimpleDateFormat("EEE, d 'de' MMM 'de' yyyy");

	private static final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat dfSortable = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * Locale.US keeps day and month names in English. The GMT zone is set in the static block
	 * below, after this field exists.
	 */
	private static final SimpleDateFormat dfRFC1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	
	/**
	 * 1 January 1000 00:00:00 in the default zone; months are 0-based.
	 */
	private static final Date MIN_MYSQL_DATETIME = DateUtils.get(1, 0, 1000, 0, 0, 0);
	/**
	 * 31 December 9999 23:59:59 in the default zone, with milliseconds 0. An instant in the last
	 * second with nonzero milliseconds falls outside the range.
	 */
	private static final Date MAX_MYSQL_DATETIME = DateUtils.get(31, 11, 9999, 23, 59, 59);
	
	static {
		dfRFC1123.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public static Calendar getCalendar(int day, int month, int year, int hourOfDay, int minute, int second, int mili) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hourOfDay, minute, second);
		// set(year, ..., second) leaves MILLISECOND at the value from getInstance(), so it has to
		// be set separately for the result to be exact.
		calendar.set(Calendar.MILLISECOND, mili);
		return calendar;
	}

	public static Calendar getCalendar(int day, int month, int year, int hourOfDay, int minute, int second, int mili, TimeZone timezone) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(timezone);
		calendar.set(year, month, day, hourOfDay, minute, second);
		calendar.set(Calendar.MILLISECOND, mili);
		return calendar;
	}

	public static Date get(int day, int month, int year, int hourOfDay, int minute, int second, int mili) {
		return getCalendar(day, month, year, hourOfDay, minute, second, mili).getTime();
	}

	public static Date get(int day, int month, int year, int hourOfDay, int minute, int second) {
		return get(day, month, year, hourOfDay, minute, second, 0);
	}

	public static Date get(int day, int month, int year) {
		return get(day, month, year, 0, 0, 0, 0);
	}

	public static Date get(int day, int month, int year, TimeZone timezone) {
		return getCalendar(day, month, year, 0, 0, 0, 0, timezone).getTime();
	}

	public static Calendar getCalendar(int day, int month, int year) {
		return getCalendar(day, month, year, 0, 0, 0, 0);
	}

	public static Date getTime(int hour, int minutes, int seconds) {
		// Day 0 of month 0 of year 0 is normalised by the lenient calendar into a date far in the
		// past. Only the time-of-day fields of the result are meaningful.
		return get(0, 0, 0, hour, minutes, seconds, 0);
	}

	/**
	 * Returns null on blank input or on a parse failure. The new format object per call needs no
	 * lock.
	 */
	public static Date tryParse(String pattern, String data) {
		try {
			if (!(StringUtils.isBlank(pattern) || StringUtils.isBlank(data)))
				return new SimpleDateFormat(pattern).parse(data);
		} catch (ParseException e) {
		}
		return null;
	}

	public static Date parse(String pattern, String data) throws ParseException {
		// A blank pattern is rejected before parsing, but a null data still reaches parse().
		if (StringUtils.isBlank(pattern)) {
			throw new RuntimeException("Formato não informado");
		}
		return new SimpleDateFormat(pattern).parse(data);
	}	
	
	public static Date parse(String pattern, String data, TimeZone timezone) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(timezone);
		return format.parse(data);
	}

	public static Date parseDate(String data) throws ParseException {
		// SimpleDateFormat parses leniently by default, so "31/02/2020" yields 2 March and not an
		// error.
		synchronized (df) {
			return df.parse(data);
		}
	}

	public static Date parseDateSQL(String data) throws ParseException {
		synchronized (dfSQL) {
			return dfSQL.parse(data);
		}
	}

	public static Date parseDate(String str, Date def) {
		try {
			if (StringUtils.isBlank(str))
				return def;
			else {
				synchronized (df) {
					return df.parse(str);
				}
			}
		} catch (ParseException e) {
			return def;
		}
	}

	public static Date parseDateTime(String str, Date def) {
		try {
			if (StringUtils.isBlank(str))
				return def;
			else {
				synchronized (dfDtTm) {
					return dfDtTm.parse(str);
				}
			}
		} catch (ParseException e) {
			return def;
		}
	}

	public static Date parseDateTime(String str) throws ParseException {
		// Only null maps to null; an empty string throws ParseException.
		if (str == null)
			return null;
		else {
			synchronized (dfDtTm) {
				return dfDtTm.parse(str);
			}
		}
	}

	public static Date parseSortable(String str) throws ParseException {
		// Blank, not just null, maps to null.
		if (StringUtils.isBlank(str))
			return null;
		else {
			synchronized (dfSortable) {
				return dfSortable.parse(str);
			}
		}
	}

	public static Date parseShortTime(String horario) throws ParseException {
		synchronized (dfTimeShort) {
			return dfTimeShort.parse(horario);
		}
	}

	public static String formatDateLong(Date date) {
		synchronized (dfDtLong) {
			return dfDtLong.format(date);
		}
	}

	public static String formatSmartDateTime(Date date) {
		if (date == null) {
			return null;
		} else {
			Date now = new Date();
			String s = isSameDay(now, date) ? "HH:mm" : isSameYear(now, date) ? "dd/MM HH:mm" : "dd/MM/yyyy HH:mm";
			SimpleDateFormat ft = new SimpleDateFormat(s);
			return ft.format(date);
		}
	}

	public static String formatSmartDate(Date date) {
		String s;

		// Checks run in this order, so "Amanhã", "Hoje" and "Ontem" take precedence over the month
		// and year forms. Month names follow the default locale.
		if (isTomorrow(date)) {
			s = "'Amanhã'";
		} else if (isToday(date)) {
			s = "'Hoje'";
		} else if (isYesterday(date)) {
			s = "'Ontem'";
		} else if (isThisMonth(date)) {
			s = "'dia' d";
		} else if (isThisYear(date)) {
			s = "d 'de' MMMM";
		} else {
			s = "dd 'de' MMMM 'de' yyyy";
		}

		SimpleDateFormat ft = new SimpleDateFormat(s);
		return ft.format(date);
	}

	public static String formatFileName(Date date) {
		if (date == null) {
			return null;
		} else {
			synchronized (dfFileName) {
				return dfFileName.format(date);
			}
		}
	}

	public static String formatDate(Date data) {
		if (data != null) {
			synchronized (df) {
				return df.format(data);
			}
		} else
			return null;
	}

	public static String formatDate(Date data, TimeZone timezone) {
		return format(DATE_FORMAT_PATTERN, data, timezone);
	}

	public static String formatTimeShort(Date date) {
		synchronized (dfTimeShort) {
			return dfTimeShort.format(date);
		}
	}

	public static String formatTimeShort(Date date, TimeZone timezone) {
		return format(TIME_SHORT_FORMAT_PATTERN, date, timezone);
	}

	public static String formatDateTimeShort(Date data) {
		synchronized (dfDtTmSh) {
			return dfDtTmSh.format(data);
		}
	}

	public static String formatDateTimeShort(Date data, TimeZone timezone) {
		return format(DATETIME_SHORT_FORMAT_PATTERN, data, timezone);
	}

	public static String formatDateTimeLong(Date data) {
		if (data == null) {
			return null;
		} else {
			synchronized (dfDtTmLong) {
				return dfDtTmLong.format(data);
			}
		}
	}

	public static String formatDateTime(Date data) {
		if (data == null) {
			return null;
		} else {
			synchronized (dfDtTm) {
				return dfDtTm.format(data);
			}
		}
	}

	public static String formatUsualDateTime(Date data) {
		if (data == null) {
			return null;
		} else {
			synchronized (dfDtTmShU) {
				return dfDtTmShU.format(data);
			}
		}
	}

	public static String formatDateTime(Date data, TimeZone timezone) {
		return format(DATETIME_FORMAT_PATTERN, data, timezone);
	}

	private static boolean isThisYear(Date date) {
		return isSameYear(new Date(), date);
	}

	private static boolean isThisMonth(Date date) {
		Calendar now = Calendar.getInstance();

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return ((now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) && ((now.get(Calendar.MONTH) == cal.get(Calendar.MONTH))));
	}

	private static boolean isYesterday(Date date) {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return (isSameDay(cal, yesterday));
	}

	public static boolean isToday(Date date) {
		return (isSameDay(date, new Date()));
	}

	public static boolean isToday(Calendar date) {
		return (isSameDay(date, Calendar.getInstance()));
	}

	public static boolean isToday(String data) {
		try {
			if (StringUtils.isNotBlank(data))
				return isToday(parseDate(data));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isTomorrow(Date date) {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return (isSameDay(cal, tomorrow));
	}

	public static boolean isSameYear(Date dt1, Date dt2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(dt1);
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(dt2);
		
		return isSameYear(cal1, cal2);
	}

	/**
	 * Returns if two dates are of the same year.
	 * 
	 * @param cal1
	 *            the first date
	 * @param cal2
	 *            the second date
	 * @return true if the two dates are of the same year else false
	 * @throws IllegalArgumentException if either of the dates are <code>null</code>
	 */
	public static boolean isSameYear(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null)
			throw new IllegalArgumentException("The date must not be null");
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
	}

	public static Calendar endOfDayCalendar(Date data) {
		if (data == null)
			return null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(data);

		// Last millisecond of the day in the default zone: 23:59:59.999.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);

		return calendar;
	}

	public static Date endOfDay() {
		return endOfDay(now());
	}

	public static Date endOfDay(Date data) {
		if (data == null)
			return null;

		return endOfDayCalendar(data).getTime();
	}

	public static Date endOfSupport() {
		return endOfSupportCalendar().getTime();
	}

	private static Calendar endOfSupportCalendar() {
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.YEAR, 2099);
		calendar.set(Calendar.MONTH, Calendar.DECEMBER);
		calendar.set(Calendar.DAY_OF_MONTH, 31);

		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);

		return calendar;
	}

	public static Date endOfWorld() {
		return endOfWorldCalendar().getTime();
	}

	private static Calendar endOfWorldCalendar() {
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.YEAR, 9999);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	public static Date startOfDay() {
		return startOfDay(now());
	}

	public static Date startOfDay(Date data) {
		if (data == null)
			return null;

		return startOfDayCalendar(data).getTime();
	}

	private static Calendar startOfDayCalendar(Date data) {
		if (data == null)
			return null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(data);

		return clearTime(calendar);
	}

	public static Calendar startOfDay(TimeZone timezone) {
		return startOfDay(nowCalendar(timezone));
	}

	/**
	 * Mutates and returns the argument; clearTime(Calendar) does the same. clearTime(Date) and
	 * startOfDay(Date) work on a new calendar.
	 */
	public static Calendar startOfDay(Calendar data) {
		if (data == null)
			return null;
		return clearTime(data);
	}

	public static boolean expired(Date date) {
		Calendar justExpired = Calendar.getInstance();
		justExpired.setTime(date);

		return justExpired.before(Calendar.getInstance());
	}

	/**
	 * True when date plus amount of field is strictly before now; an equal instant is not expired.
	 */
	public static boolean expired(Date date, int field, int amount) {
		Calendar justExpired = Calendar.getInstance();
		justExpired.setTime(date);
		justExpired.add(field, amount);

		return justExpired.before(Calendar.getInstance());
	}

	public static Calendar todayCalendar() {
		return clearTime(Calendar.getInstance());
	}

	public static Calendar yesterdayCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		return clearTime(calendar);
	}

	public static Calendar todayCalendar(TimeZone timezone) {
		return clearTime(Calendar.getInstance(timezone));
	}

	public static Calendar clearTime(Calendar now) {
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now;
	}

	public static Date clearTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		clearTime(calendar);
		return calendar.getTime();
	}

	public static boolean isBeforeIgnoreTime(Date date1, Date date2) {
		Calendar calendar1 = DateUtils.datePartCalendar(DateUtils.toCalendar(date1));
		Calendar calendar2 = DateUtils.datePartCalendar(DateUtils.toCalendar(date2));
		return calendar1.before(calendar2);
	}

	public static boolean isAfterIgnoreTime(Date date1, Date date2) {
		Calendar calendar1 = DateUtils.datePartCalendar(DateUtils.toCalendar(date1));
		Calendar calendar2 = DateUtils.datePartCalendar(DateUtils.toCalendar(date2));
		return calendar1.after(calendar2);
	}

	public static long diff(Date date1, Date date2) {
		return date1.getTime() - date2.getTime();
	}

	public static int diffInSeconds(Date date1, Date date2) {
		// The int cast holds spans up to about 68 years (2^31 seconds). Division truncates toward
		// zero, so -1500 ms gives -1.
		return (int) (diff(date1, date2) / 1000);
	}

	public static int diffInMinutes(Date date1, Date date2) {
		return diffInSeconds(date1, date2) / 60;
	}

	public static int diffInHours(Date date1, Date date2) {
		return diffInMinutes(date1, date2) / 60;
	}

	/**
	 * Sign is date2 minus date1 in whole days, the opposite order from diff(), which is date1
	 * minus date2.
	 */
	public static int getDaysDiferenceIgnoreTime(Date date1, Date date2) {
		Calendar cal1 = datePartCalendar(DateUtils.toCalendar(date1));
		Calendar cal2 = datePartCalendar(DateUtils.toCalendar(date2));

		return (int) Math.round((cal2.getTimeInMillis() - cal1.getTimeInMillis()) / (24 * 60 * 60 * 1000d));
	}

	public static int countWorkdaysBetween(Date d1, Date d2) {
		return countWorkdaysBetween(DateUtils.toCalendar(d1), DateUtils.toCalendar(d2));
	}

	/**
	 * Forward: counts workdays after start up to and including end. Backward: counts from start
	 * down to but excluding end, negated. For example, Monday to Friday of a week with no holidays
	 * gives 4, and Friday to Monday gives -4. Uses the default holiday options.
	 */
	public static int countWorkdaysBetween(Calendar c1, Calendar c2) {
		int count = 0;
		Calendar start = datePartCalendar(c1);
		Calendar end = datePartCalendar(c2);

		if (start.before(end)) {
			while (start.before(end)) {
				start.add(Calendar.DATE, +1);
				if (!isHoliday(start) && !isWeekend(start))
					count++;
			}

		} else {
			while (start.after(end)) {
				if (!isHoliday(start) && !isWeekend(start))
					count--;
				start.add(Calendar.DATE, -1);
			}
		}

		return count;
	}

	public static Date addWorkingDays(Date date, int amount) {
		return addWorkingDays(DateUtils.toCalendar(date), amount).getTime();
	}

	public static Calendar addWorkingDays(Calendar cal, int amount) {
		return addWorkingDays(cal, amount, HolidayOptions.getDefault());
	}

	/**
	 * Mutates and returns cal. The starting day itself is never counted, so Friday + 1 gives
	 * Monday. Amount 0 moves forward only if the current day is not a workday.
	 */
	public static Calendar addWorkingDays(Calendar cal, int amount, int options) {
		// para forçar para primeiro dia útil posterior, caso atual não seja útil:
		if (amount == 0) {
			while (isHoliday(cal, options) || isWeekend(cal))
				cal.add(Calendar.DATE, 1);
		} else {
			if (amount > 0)
				while (amount > 0) {
					cal.add(Calendar.DATE, 1);
					if (!isHoliday(cal, options) && !isWeekend(cal))
						amount--;
				}
			else
				while (amount < 0) {
					cal.add(Calendar.DATE, -1);
					if (!isHoliday(cal, options) && !isWeekend(cal))
						amount++;
				}
		}
		return cal;
	}

	public static Date addDays(Date date, int amount, boolean workingDays) {
		if (workingDays)
			return addWorkingDays(date, amount);
		else
			return addDays(date, amount);
	}

	public static Date today() {
		return todayCalendar().getTime();
	}

	public static Date yesterday() {
		return yesterdayCalendar().getTime();
	}

	public static Date now() {
		return new Date();
	}

	public static Calendar nowCalendar() {
		return Calendar.getInstance();
	}

	public static Calendar nowCalendar(TimeZone timezone) {
		return Calendar.getInstance(timezone);
	}

	public static Date nowStep5() {
		return nowStep5(0);
	}

	public static Date nowStep5(int minInterval) {
		// For example, 10:07:30 ceils to 10:08 and then advances to 10:10. With minInterval 10 it
		// goes 10:08, then 10:18, then 10:20.
		Calendar calendar = DateUtils.toCalendar(ceiling(new Date(), Calendar.MINUTE));
		calendar.add(Calendar.MINUTE, minInterval); // para lançar número de minutos depois do atual
		while ((calendar.get(Calendar.MINUTE) % 5) != 0)
			calendar.add(Calendar.MINUTE, 1);
		return calendar.getTime();
	}

	public static Date nowStep(int stepMinutes) {
		Calendar calendar = DateUtils.toCalendar(ceiling(new Date(), Calendar.MINUTE));
		// stepMinutes must not be 0, since % 0 throws ArithmeticException. Minute 0 always
		// satisfies the loop, so it ends within one hour.
		while ((calendar.get(Calendar.MINUTE) % stepMinutes) != 0)
			calendar.add(Calendar.MINUTE, 1);
		return calendar.getTime();
	}

	public static Date datePart(Date date) {
		return DateUtils.datePart(DateUtils.toCalendar(date));
	}

	public static Date datePart(Calendar data) {
		return get(data.get(Calendar.DAY_OF_MONTH), data.get(Calendar.MONTH), data.get(Calendar.YEAR), 0, 0, 0, 0);
	}

	public static Calendar datePartCalendar(Calendar data) {
		return getCalendar(data.get(Calendar.DAY_OF_MONTH), data.get(Calendar.MONTH), data.get(Calendar.YEAR), 0, 0, 0, 0);
	}

	public static Calendar datePartCalendar(Date data) {
		return datePartCalendar(DateUtils.toCalendar(data));
	}

	public static Date timePart(Calendar data) {
		return get(0, 0, 0, data.get(Calendar.HOUR_OF_DAY), data.get(Calendar.MINUTE), data.get(Calendar.SECOND), data.get(Calendar.MILLISECOND));
	}

	/**
	 * @return quantidade de segundos da parte de horário; ou 0 (zero) caso os dados sejam inválidos
	 */
	public static int countSeconds(Calendar data) {
		if (data == null)
			return 0;
		return (data.get(Calendar.HOUR_OF_DAY) * 3600) + (data.get(Calendar.MINUTE) * 60) + data.get(Calendar.SECOND);
	}

	/**
	 * Usando countSeconds(Calendar data)
	 */
	public static int countSeconds(Date date) {
		if (date == null)
			return 0;
		return countSeconds(DateUtils.toCalendar(date));
	}
	
	/**
	 * @return quantidade de minutos da parte de horário; ou 0 (zero) caso os dados sejam inválidos
	 */
	public static int countMinutes(Calendar data) {
		if (data == null)
			return 0;
		return (data.get(Calendar.HOUR_OF_DAY) * 60) + data.get(Calendar.MINUTE);
	}

	/**
	 * Usando countMinutes(Calendar data)
	 */
	public static int countMinutes(Date date) {
		if (date == null)
			return 0;
		return countMinutes(DateUtils.toCalendar(date));
	}
	
	
	/**
	 * Nulls sort after any date; two nulls are equal.
	 */
	public static int compare(Date d1, Date d2) {
        if (d1 == null && d2 == null) {
            return 0;
        }
        if (d1 == null) {
            return 1;
        }
        if (d2 == null) {
            return -1;
        }
        return d1.compareTo(d2);
	}

	/**
	 * @param minutes
	 * @return Date
	 */
	public static Date getTime(int minutes) {
		final Calendar calendar = Calendar.getInstance();
		// Non-lenient, so minutes must be 0..1439. For example, 90 gives 01:30, while a negative
		// value or 1440 throws in getTime(). Starting from epoch 0 means the date part is 1
		// January 1970 or 31 December 1969, depending on the default zone. Seconds and
		// milliseconds keep whatever local epoch had.
		calendar.setLenient(false);
		calendar.setTimeInMillis(0);
		calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
		calendar.set(Calendar.MINUTE, minutes % 60);
		return calendar.getTime();
	}

	/**
	 * fixa o horário em uma data existente.<br>
	 * <br>
	 * Esta função ajusta automaticamente o horário para ser o primeiro válido após pular para o horário de verão.
	 */
	public static Date setTime(Date date, int h, int m, int s, int ms) {
		// On a day whose DST starts at 00:00, local midnight does not exist. A non-lenient
		// calendar rejects HOUR_OF_DAY 0 there, so hour 0 is moved to 1. The test is on the given
		// instant: it is in DST while the same instant one day earlier is not.
		if (h == 0) {
			// Verifica se o horário de verão por iniciar
			TimeZone zone = TimeZone.getDefault();
			if (zone.inDaylightTime(date)) {
				if (!zone.inDaylightTime(DateUtils.addDays(date, -1)))
					// marca para ajustar o primeiro dia quando o horário de verão iniciar
					h = 1;
			}
		}

		final Calendar calendar = Calendar.getInstance();
		// Non-lenient: out-of-range fields (hour 24, minute 60, negative values) and wall times
		// skipped by DST throw IllegalArgumentException in getTime() instead of rolling over.
		calendar.setLenient(false);
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, h);
		calendar.set(Calendar.MINUTE, m);
		calendar.set(Calendar.SECOND, s);
		calendar.set(Calendar.MILLISECOND, ms);
		return calendar.getTime();
	}

	/**
	 * Idêntica ao setTime, porém trabalhando com Calendar e mantendo o time zone original.
	 */
	public static Calendar setTimeCalendar(Calendar c, int h, int m, int s, int ms) {
		// Same DST-start rule as setTime(Date, ...), but it uses the calendar's own zone. This
		// calendar is lenient, so nothing throws; the argument calendar is mutated and returned.
		if (h == 0) {
			// Verifica se o horário de verão por iniciar
			TimeZone timeZone = c.getTimeZone();
			if (timeZone.inDaylightTime(c.getTime())) {
				if (!timeZone.inDaylightTime(DateUtils.addDays(c.getTime(), -1)))
					// marca para ajustar o primeiro dia quando o horário de verão iniciar
					h = 1;
			}
		}

		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, s);
		c.set(Calendar.MILLISECOND, ms);
		return c;
	}

	public static Date setTime(Calendar c, int h, int m, int s, int ms) {
		return setTimeCalendar(c, h, m, s, ms).getTime();
	}

	public static Date setTime(Date date, Date time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);
		return setTime(date, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
	}

	public static Calendar setTime(Calendar date, Date time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);
		return setTimeCalendar(date, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
	}

	public static boolean isHoliday(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return isHoliday(calendar);
	}

	public static boolean isWeekend(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return isWeekend(calendar);
	}

	public static Date min(Date dt1, Date dt2) {
		if (dt1 == null)
			return dt2;
		else if (dt2 == null)
			return dt1;
		// On equal instants min and max both return dt2. A null argument is ignored, and null is
		// returned only when both are null.
		return dt1.getTime() >= dt2.getTime() ? dt2 : dt1;
	}

	public static Date max(Date dt1, Date dt2) {
		if (dt1 == null)
			return dt2;
		else if (dt2 == null)
			return dt1;
		return dt1.getTime() <= dt2.getTime() ? dt2 : dt1;
	}

	public static Calendar max(Calendar dt1, Calendar dt2) {
		if (dt1 == null)
			return dt2;
		else if (dt2 == null)
			return dt1;
		return dt1.getTimeInMillis() <= dt2.getTimeInMillis() ? dt2 : dt1;
	}

	public static Date getStartOfYear() {
		return getStartOfYear(new Date());
	}

	public static Date getStartOfYear(Date data) {
		if (data == null)
			return null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(data);

		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	public static Date getEndOfYear() {
		return getEndOfYear(new Date());
	}

	public static Date getEndOfYear(Date data) {
		if (data == null)
			return null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(data);

		calendar.set(Calendar.MONTH, Calendar.DECEMBER);
		calendar.set(Calendar.DAY_OF_MONTH, 31);

		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);

		return calendar.getTime();
	}

	public static Date getFirstDayOfMonth() {
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.DAY_OF_MONTH, 1);

		return DateUtils.clearTime(calendar).getTime();
	}

	public static Date getLastDayOfMonth() {
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

		return DateUtils.clearTime(calendar).getTime();
	}

	public static Date getLastDayOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

		return DateUtils.clearTime(calendar).getTime();
	}

	public static Date getFirstDayOfMonth(Date data) {
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(data);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		return DateUtils.clearTime(calendar).getTime();
	}

	public static Calendar getFirstDayOfMonth(Calendar data) {
		// Works on a clone, so the argument is left unchanged.
		Calendar calendar = (Calendar) data.clone();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return clearTime(calendar);
	}

	public static int get(Date data, int field) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(data);
		return calendar.get(field);
	}

	public static boolean isSameMonth(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		
		return DateUtils.isSameMonth(cal1, cal2);
	}
	
	/**
	 * Returns if two dates are of the same month.
	 * 
	 * @param cal1
	 *            the first date
	 * @param cal2
	 *            the second date
	 * @return true if the two dates are of the same month else false
	 * @throws IllegalArgumentException if either of the dates are <code>null</code>
	 */
	public static boolean isSameMonth(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null)
			throw new IllegalArgumentException("The date must not be null");
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
	}

	public static boolean equals(Date d1, Date d2) {
		return compare(d1, d2) == 0;
	}

	public static boolean greaterEquals(Date dt2) {
		return greaterEquals(now(), dt2);
	}

	public static boolean greaterEquals(Calendar dt2) {
		return greaterEquals(nowCalendar(), dt2);
	}

	public static boolean greaterEquals(Date d1, Date d2) {
		// Any null argument gives false.
		return d1 != null && d2 != null && (d1.getTime() == d2.getTime() || d1.after(d2));
	}

	public static boolean greaterEquals(Calendar d1, Calendar d2) {
		return d1 != null && d2 != null && (d1.getTimeInMillis() == d2.getTimeInMillis() || d1.after(d2));
	}

	public static boolean greaterThan(Date d1, Date d2) {
		return d1 == null || d2 == null ? false : d1.after(d2);
	}

	public static boolean lessEquals(Date d1, Date d2) {
		return d1 != null && d2 != null && (d1.getTime() == d2.getTime() || d1.before(d2));
	}

	public static boolean lessEquals(Calendar d1, Calendar d2) {
		return d1 != null && d2 != null && (d1.getTimeInMillis() == d2.getTimeInMillis() || d1.before(d2));
	}

	public static boolean lessThan(Date d1, Date d2) {
		return d1 == null || d2 == null ? false : d1.before(d2);
	}

	public static boolean lessThan(Calendar d1, Calendar d2) {
		return d1 == null || d2 == null ? false : d1.before(d2);
	}

	public static boolean lessThan(Calendar dt2) {
		return lessThan(nowCalendar(), dt2);
	}

	public static boolean isSameDayNullable(Date d1, Date d2) {
		// Two nulls count as the same day; exactly one null does not.
		return d1 == null && d2 == null ? true : d1 == null || d2 == null ? false : isSameDay(d1, d2);
	}

	public static String getTimeZoneByOffSet(String timeZoneOffSet) {
		try {
			// Non-numeric input, including null, falls back to the default zone's ID instead of
			// throwing.
			return getTimeZoneByOffSet(Integer.parseInt(timeZoneOffSet));
		} catch (NumberFormatException e) {
			return TimeZone.getDefault().getID();
		}
	}

	/**
	 * offset is in minutes, negative west of GMT, matching getTimeZoneOffSet. For example, -180
	 * gives "America/Sao_Paulo" when São Paulo is not in DST. -90 gives hours 1 and minutes 30, so
	 * "GMT-01:30"; 330 gives "GMT+05:30".
	 */
	public static String getTimeZoneByOffSet(int offset) {
		int hours = Math.abs((offset / 60));
		int minutes = Math.abs(offset % 60);

		boolean lisbonDst = TimeZone.getTimeZone("Europe/Lisbon").inDaylightTime(new Date());
		boolean saoPauloDst = TimeZone.getTimeZone("America/Sao_Paulo").inDaylightTime(new Date());

		// The mapping depends on whether each zone is in DST right now, so the same offset can
		// yield different IDs on different dates. Order matters: São Paulo is tested before the
		// Manaus rule for -120.
		if ((saoPauloDst && offset < 0 && hours == 2 && minutes == 0)
				||
				(!saoPauloDst && offset < 0 && hours == 3 && minutes == 0))
			return "America/Sao_Paulo";

		if (offset < 0 && hours == 2 && minutes == 0)
			return "America/Manaus";

		// With Lisbon in DST, offset 0 skips this branch and falls through to "GMT-00:00", because
		// the sign test treats 0 as negative.
		if ((lisbonDst && offset > 0 && hours == 1 && minutes == 0) 
				|| 
				(!lisbonDst && hours == 0 && minutes == 0))
			return "Europe/Lisbon";

		return "GMT" + ((offset > 0) ? "+" : "-") + StringUtils.leftPad("" + hours, 2, '0') + ":" + StringUtils.leftPad("" + minutes, 2, '0');
	}

	public static int getTimeZoneOffSet(TimeZone timezone) {
		// Offset in minutes at the current instant, DST included; for example, UTC-3 gives -180.
		return timezone.getOffset(new Date().getTime()) / (1000 * 60);
	}

	/**
	 * Recupera o a diferença de horários de um calendário respeitando as regras do TimeZone e a hora de verão. Este teste
	 * não teria sentido se a data original não respeita as regras do TimeZone ou da Hora de Verão: 
	 * ex: 00:00:00 em um TimeZone que passe para 01:00:00 sobre a Hora de Verão.
	 * Esta informação seria acessada através de ZonedDateTime em JAVA 8.
	 * 
	 * @param timezone
	 * @param cal
	 */
	private static int getTimeZoneDiference(TimeZone timezone, Calendar cal) {
		return timezone.getOffset(cal.getTimeInMillis()) - cal.getTimeZone().getOffset(cal.getTimeInMillis());
	}

	/**
	 * Recupera o a diferença de horários de um calendário respeitando as regras do TimeZone e a hora de verão. Este teste
	 * não teria sentido se a data original não respeita as regras do TimeZone ou da Hora de Verão. 
	 * ex: 00:00:00 em um TimeZone que passe para 01:00:00 sobre a Hora de Verão.
	 * Esta informação seria acessada através de ZonedDateTime em JAVA 8.
	 * 
	 * @param cal
	 * @param timezone
	 */
	private static int getTimeZoneDiference(Calendar cal, TimeZone timezone) {
		return cal.getTimeZone().getOffset(cal.getTimeInMillis()) - timezone.getOffset(cal.getTimeInMillis());
	}

	/**
	 * Recupera o calendário com a data informada respeitando as regras do TimeZone e a hora de verão. Para isso o horário
	 * retornado pode ser diferente do parâmetro.<br>
	 * ex: 00:00:00 correspondente a 01:00:00 sobre a Hora de Verão.<br>
	 * <br>
	 * Para recuperar o a diferença de horários do calendário consulte a função getTimeZoneDiference.
	 * 
	 * @param dt
	 * @param timezone
	 */
	public static Date get(Date dt, TimeZone timezone) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dt);
		return get(calendar, timezone);
	}

	/**
	 * Recupera o calendário com a data do calendário informado respeitando as regras do TimeZone e a hora de verão. Para isso o horário
	 * retornado pode ser diferente do original.<br>
	 * ex: 00:00:00 correspondente a 01:00:00 sobre a Hora de Verão.<br>
	 * <br>
	 * Para recuperar o a diferença de horários do calendário consulte a função getTimeZoneDiference.
	 * 
	 * @param cal
	 * @param timezone
	 */
	public static Date get(Calendar cal, TimeZone timezone) {
		return fixTimeZone(cal, timezone);
	}

	public static Calendar getCalendar(Date dt, TimeZone timezone) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(timezone);
		calendar.setTime(dt);
		return calendar;
	}

	public static Calendar toCalendar(Date date, TimeZone timeZone) {
		if (date == null)
			return null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// setTime comes first, so the instant is kept and the fields are recomputed in timeZone.
		calendar.setTimeZone(timeZone);

		return calendar;
	}

	/**
	 * Fixa uma data respeitando as regras do TimeZone e a hora de verão. Alterando o horário e mantendo a data da original.
	 * Para isso o horário pode ser diferente do original.<br>
	 * ex: 00:00:00 correspondente a 01:00:00 sobre a Hora de Verão.<br>
	 * <br>
	 * Para recuperar o a diferença de horários do calendário consulte a função getTimeZoneDiference.
	 */
	public static Date fixTimeZone(Calendar cal, TimeZone timezone) {
		if (!cal.getTimeZone().equals(timezone)) {
			// The difference is the target zone's offset minus the calendar's own offset at the
			// calendar's instant. For example, a UTC calendar and a UTC-3 target give -10800000
			// ms, so the instant moves back three hours. The argument calendar is modified in
			// place.
			int diffMillis = getTimeZoneDiference(timezone, cal);
			if (diffMillis != 0)
				cal.add(Calendar.MILLISECOND, diffMillis);
		}

		return cal.getTime();
	}

	/**
	 * Fixa uma data no TimeZone informado respeitando as regras do TimeZone e a hora de verão; desconsiderando o original.
	 * Mantendo o horário original e alterando a data. Para isso o horário pode ser diferente do original.<br>
	 * ex: 00:00:00 correspondente a 01:00:00 sobre a Hora de Verão.<br>
	 * <br>
	 * Para recuperar o a diferença de horários do calendário consulte a função getTimeZoneDiference.
	 */
	public static Calendar fixTimeZone(Date dt, TimeZone timezone) {
		Calendar calendar = Calendar.getInstance();
		
		int diffMillis = 0;
		// The offset difference is read here, while calendar still holds the current instant and
		// the default zone. It therefore uses the offsets in force now, not at dt. After
		// setTimeZone the two zones would be equal and the difference would always be 0, so this
		// step must stay above it.
		if (!calendar.getTimeZone().equals(timezone)) {
			diffMillis = getTimeZoneDiference(calendar, timezone);
		}
		
		calendar.setTimeZone(timezone);
		calendar.setTime(dt);
		
		if (diffMillis != 0) {
			calendar.add(Calendar.MILLISECOND, diffMillis);
		}
	
		return calendar;
	}

	public static boolean isHoliday(Calendar cal) {
		return isHoliday(cal, HolidayOptions.getDefault());
	}

	/**
	 * @param cal
	 * @param holidayOptions opções:
	 * 		CHECK_TIME = 1;
     *      INCLUDE_MONDAY_CARNIVAL = 2;
	 *      INCLUDE_CARNIVAL = 4;
	 *      INCLUDE_ASH_WEDNESDAY = 8;
	 *      INCLUDE_CHRISTMAS_EVE = 16;
	 *      INCLUDE_NEW_YEARS_EVE = 32;
	 * default: INCLUDE_CARNIVAL
	 * banking: INCLUDE_MONDAY_CARNIVAL | INCLUDE_CARNIVAL | INCLUDE_CHRISTMAS_EVE | INCLUDE_NEW_YEARS_EVE
	 * banking + time: CHECK_TIME | INCLUDE_MONDAY_CARNIVAL | INCLUDE_CARNIVAL | INCLUDE_ASH_WEDNESDAY |  INCLUDE_CHRISTMAS_EVE | INCLUDE_NEW_YEARS_EVE
	 */
	public static boolean isHoliday(Calendar cal, int holidayOptions) {
		// Only day and month are compared, in the calendar's own zone. The movable dates come from
		// the calendar's year, and nHora is used only by the CHECK_TIME rule for Ash Wednesday.
		int nHora = cal.get(Calendar.HOUR_OF_DAY);
		int dia = cal.get(Calendar.DAY_OF_MONTH);
		int mes = cal.get(Calendar.MONTH); // número do mês começa em 0.
		// Fixed holidays match regardless of holidayOptions.
		for (int[] feriado : feriadosFixos) {
			if ((dia == feriado[0]) && (mes == feriado[1])) {
				return true;
			}
		}

		// véspera de Natal
		if (HolidayOptions.INCLUDE_CHRISTMAS_EVE.match(holidayOptions) && (dia == 24) && (mes == 11)) {
			return true;
		}

		// véspera de Ano Novo
		if (HolidayOptions.INCLUDE_NEW_YEARS_EVE.match(holidayOptions) && (dia == 31) && (mes == 11)) {
			return true;
		}

		// Gera as datas que variam a cada ano (Carnaval, Quarta-Feira de Cinzas, Sexta-Feira Santa, Corpus Christi):
		Calendar terca = getCarnivalDate(cal.get(Calendar.YEAR));
		// Good Friday (Easter - 2) and Corpus Christi (Easter + 60) always count; no option
		// disables them.
		Calendar[] dias = { getPassionOfChristDate(cal.get(Calendar.YEAR)), // Sexta-Feira Santa - Paixão de Cristo
				getCorpusChristiDate(cal.get(Calendar.YEAR)), // Corpus Christi
		};
		for (Calendar feriadoMovel : dias) {
			if (feriadoMovel != null && dia == feriadoMovel.get(Calendar.DAY_OF_MONTH) && mes == feriadoMovel.get(Calendar.MONTH)) {
				return true;
			}
		}

		if (HolidayOptions.INCLUDE_CARNIVAL.match(holidayOptions)) {
			if (dia == terca.get(Calendar.DAY_OF_MONTH) && mes == terca.get(Calendar.MONTH)) {
				return true;
			}
		}

		// addDays(Calendar, int) works on a clone, so terca stays on the Tuesday for the Wednesday
		// check below.
		Calendar segunda = DateUtils.addDays(terca, -1);
		if (HolidayOptions.INCLUDE_MONDAY_CARNIVAL.match(holidayOptions)) {
			if (dia == segunda.get(Calendar.DAY_OF_MONTH) && mes == segunda.get(Calendar.MONTH)) {
				return true;
			}
		}

		Calendar quarta = DateUtils.addDays(terca, 1);
		if (HolidayOptions.INCLUDE_ASH_WEDNESDAY.match(holidayOptions)) {
			// With CHECK_TIME, Ash Wednesday is a holiday only before 12:00; for example, 11:59
			// matches and 12:00 does not.
			if (dia == quarta.get(Calendar.DAY_OF_MONTH) && mes == quarta.get(Calendar.MONTH) && (!HolidayOptions.CHECK_TIME.match(holidayOptions) || nHora < 12)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isWeekend(Calendar cal) {
		return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}

	public static Calendar getLastWorkdayOfMonth(Date date) {
		// Starts on the last calendar day and walks back using the default holiday options.
		Calendar calendar = datePartCalendar(date);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

		while (!DateUtils.isWorkday(calendar)) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}
		return calendar;
	}

	public static Calendar getNextWorkday() {
		return addWorkingDays(nowCalendar(), 1);
	}

	public static Date getNextWorkday(Date data) {
		return addWorkingDays(data, 1);
	}
	
	public static boolean isWorkday(Calendar cal) {
		return !isHoliday(cal) && !isWeekend(cal);
	}

	public static boolean isWorkday(Date date) {
		return !isHoliday(date) && !isWeekend(date);
	}

	/**
	 * @return verdadeiro quando data corrente é dia útil
	 */
	public static boolean isWorkday() {
		return isWorkday(Calendar.getInstance());
	}

	/**
	 * Funciona com folga de sábado
	 * @param data
	 * @param holidayOptions
	 * @return verdadeiro quando data informada é dia útil
	 * @see isHoliday(Calendar cal, int holidayOptions)
	 */
	public static boolean isWorkday(Date data, int holidayOptions) {
		return isWorkday(toCalendar(data), holidayOptions);
	}

	/**
	 * Funciona com folga de sábado
	 * @param cal
	 * @param holidayOptions
	 * @return verdadeiro quando data informada é dia útil
	 * @see isHoliday(Calendar cal, int holidayOptions)
	 */
	public static boolean isWorkday(Calendar cal, int holidayOptions) {
		return !isWeekend(cal) && !isHoliday(cal, holidayOptions);
	}

	public static Calendar getEasterDate(int nAno) {
		int a;
		Calendar cal = Calendar.getInstance();

		// a is always 1..19 for years >= 0, so one case always matches. Base dates use 0-based
		// months, so 2 is March and 3 is April.
		a = (nAno % 19) + 1;

		switch (a) {
			case 1:
				cal = DateUtils.getCalendar(14, 3, nAno);
				break;
			case 2:
				cal = DateUtils.getCalendar(3, 3, nAno);
				break;
			case 3:
				cal = DateUtils.getCalendar(23, 2, nAno);
				break;
			case 4:
				cal = DateUtils.getCalendar(11, 3, nAno);
				break;
			case 5:
				cal = DateUtils.getCalendar(31, 2, nAno);
				break;
			case 6:
				cal = DateUtils.getCalendar(18, 3, nAno);
				break;
			case 7:
				cal = DateUtils.getCalendar(8, 3, nAno);
				break;
			case 8:
				cal = DateUtils.getCalendar(28, 2, nAno);
				break;
			case 9:
				cal = DateUtils.getCalendar(16, 3, nAno);
				break;
			case 10:
				cal = DateUtils.getCalendar(5, 3, nAno);
				break;
			case 11:
				cal = DateUtils.getCalendar(25, 2, nAno);
				break;
			case 12:
				cal = DateUtils.getCalendar(13, 3, nAno);
				break;
			case 13:
				cal = DateUtils.getCalendar(2, 3, nAno);
				break;
			case 14:
				cal = DateUtils.getCalendar(22, 2, nAno);
				break;
			case 15:
				cal = DateUtils.getCalendar(10, 3, nAno);
				break;
			case 16:
				cal = DateUtils.getCalendar(30, 2, nAno);
				break;
			case 17:
				cal = DateUtils.getCalendar(17, 3, nAno);
				break;
			case 18:
				cal = DateUtils.getCalendar(7, 3, nAno);
				break;
			case 19:
				cal = DateUtils.getCalendar(27, 2, nAno);
				break;
		}
		// Páscoa é o primeiro domingo após a data base
		for (int x = 1; x <= 13; x++) {
			cal.add(Calendar.DATE, 1);
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
				return cal;
		}
		return null;
	}

	/**
	 * Static fields initialise in textual order, so this array is still null during the
	 * initialisers above it. Nothing that calls isHoliday may run from those. Months are 0-based:
	 * { 25, 11 } is 25 December.
	 */
	private static final int[][] feriadosFixos = { { 1, 0 }, // ano novo
			{ 21, 3 }, // tiradentes
			{ 1, 4 }, // dia do trabalho
			{ 7, 8 }, // independencia do brasil
			{ 12, 9 }, // nossa senhora aparecida
			{ 2, 10 }, // finados
			{ 15, 10 }, // proclamacao da republica
			{ 25, 11 }, // natal
	};

	/** retorna terça-feira de Carnaval do nAno
	 * @param nAno
	 */
	public static Calendar getCarnivalDate(int nAno) {
		Calendar tuesday = getEasterDate(nAno); 
		if (tuesday != null)
			tuesday.add(Calendar.DAY_OF_MONTH, -47);
		return tuesday;
	}

	/** retorna Corpus Christi do nAno
	 * @param nAno
	 */
	public static Calendar getCorpusChristiDate(int nAno) {
		Calendar corpusChristi = getEasterDate(nAno); 
		if (corpusChristi != null)
			corpusChristi.add(Calendar.DAY_OF_MONTH, 60);
		return corpusChristi;
	}

	public static Calendar getPassionOfChristDate(int nAno) {
		Calendar passionOfChrist = getEasterDate(nAno); 
		if (passionOfChrist != null)
			passionOfChrist.add(Calendar.DAY_OF_MONTH, -2);
		return passionOfChrist;
	}

	public static String format(String pattern, Date data, TimeZone zone, Locale locale) {
		if (data == null)
			return null;
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		format.setTimeZone(zone);
		return format.format(data);
	}

	public static String format(String pattern, Date data, TimeZone zone) {
		if (data == null)
			return null;
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(zone);
		return format.format(data);
	}

	public static String format(String pattern, Date data) {
		if (StringUtils.isBlank(pattern)) {
			throw new RuntimeException("Formato não informado");
		}
		return new SimpleDateFormat(pattern).format(data);
	}	
	
	public static String formatSQL(Date date, String valueDefault) {
		if (date == null) {
			return valueDefault;
		} else {
			synchronized (dfSQL) {
				return dfSQL.format(date);
			}
		}
	}

	public static String formatSQL(Date date) {
		synchronized (dfSQL) {
			return dfSQL.format(date);
		}
	}

	public static String formatSortable(Date date) {
		synchronized (dfSortable) {
			return dfSortable.format(date);
		}
	}

	/*****************************
	 * Obtém data para lançamento na data base
	 */
	public static Date getDataBase(Date data, int dia) {
		return getDataBase(DateUtils.toCalendar(data), dia);
	}

	/**
	 * If today's day of month is below dia, the previous month is used. For example, 10 March with
	 * dia 15 gives 15 February, and 20 March gives 15 March.
	 */
	private static Date getDataBase(Calendar data, int dia) {
		int diaAtual = data.get(Calendar.DAY_OF_MONTH);
		if (diaAtual < dia) {
			data.add(Calendar.MONTH, -1);
		}
		data.set(Calendar.DAY_OF_MONTH, Math.min(dia, data.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return DateUtils.datePartCalendar(data).getTime();
	}

	/**
	 * @param data
	 * @return true caso data não possua informações de horário
	 */
	public static boolean isDateOnly(Date data) {
		return DateUtils.isDateOnly(DateUtils.toCalendar(data));
	}

	public static boolean isDateOnly(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0
				&& cal.get(Calendar.MILLISECOND) == 0;
	}

	/**
	 * @param date
	 * @return verdadeiro se a hora da data é zero para o timezone informado
	 */
	public static boolean isMidnight(Date date, TimeZone timeZone) {
		Calendar calendar = DateUtils.toCalendar(date, timeZone);
		// Unlike isDateOnly, the hour is read in timeZone, not the default zone.
		return calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0
				&& calendar.get(Calendar.MILLISECOND) == 0;
	}

	/**
	 * @param timeZone 
	 * @return horário no timezone informado com precisão em milisegundos
	 */
	public static java.sql.Time getEmptyTime(TimeZone timeZone) {
		Calendar horarioVazio = Calendar.getInstance();
		// set(...) does not touch MILLISECOND, so the current milliseconds remain in the result.
		horarioVazio.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
		horarioVazio.setTimeZone(timeZone);
		return new java.sql.Time(horarioVazio.getTime().getTime());
	}

	/**
	 * @param date
	 * @return data no formato RFC1123 e timezone GMT
	 */
	public static String formatRFC1123(Date date) {
		synchronized (dfRFC1123) {
			return dfRFC1123.format(date);
		}
	}

	public static boolean isTimeEmpty(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0
				&& c.get(Calendar.MILLISECOND) == 0;
	}

	public static boolean isTimeEmpty(Date date) {
		return isTimeEmpty(toCalendar(date));
	}

	/**
	 * @param date
	 * @param time
	 * @return mantém a datePart de date e redefine a timePart de time 
	 */
	public static Calendar setTime(Calendar date, Calendar time) {
		// Mutates and returns date; time is only read.
		date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		date.set(Calendar.SECOND, time.get(Calendar.SECOND));
		date.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
		return date;
	}

	/**
	 * @param date
	 * @param time
	 * @param timezone 
	 * @return mantém a datePart de date e redefine a timePart de time dentro do timezone informado
	 */
	public static Date setTime(Date date, Date time, TimeZone timezone) {
		Calendar cTime = Calendar.getInstance();
		cTime.setTime(time);
		return setTime(date, cTime, timezone);
	}

	/**
	 * @param date
	 * @param time
	 * @param timezone 
	 * @return mantém a datePart de date e redefine a timePart de time dentro do timezone informado
	 */
	public static Date setTime(Date date, Calendar time, TimeZone timezone) {
		// The date part is taken in timezone, while the time fields are read from time in that
		// calendar's own zone.
		Calendar cDate = Calendar.getInstance(timezone);
		cDate.setTime(date);
		cDate.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		cDate.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		cDate.set(Calendar.SECOND, time.get(Calendar.SECOND));
		cDate.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
		return cDate.getTime();
	}

	/**
	 * Define hora conforme o TimeZone informado
	 */
	public static Date setTime(Date date, int hours, int minutes, int seconds, TimeZone timezone) {
		Calendar cDate = Calendar.getInstance(timezone);
		cDate.setTime(date);
		cDate.set(Calendar.HOUR_OF_DAY, hours);
		cDate.set(Calendar.MINUTE, minutes);
		cDate.set(Calendar.SECOND, seconds);
		// Milliseconds are always cleared here.
		cDate.set(Calendar.MILLISECOND, 0);
		return cDate.getTime();
	}

	/**
	 * @param inicio
	 * @param fim
	 * @return verdadeiro caso agora esteja entre inicio e fim (intervalos inclusivos)
	 */
	public static boolean between(Date inicio, Date fim) {
		return between(now(), inicio, fim);
	}

	/**
	 * @param date
	 * @param inicio
	 * @param fim
	 * @return verdadeiro caso date esteja entre inicio e fim (intervalos inclusivos)
	 */
	public static boolean between(Date date, Date inicio, Date fim) {
		// Inclusive on both ends; null arguments throw NullPointerException on getTime().
		return (inicio.getTime() <= date.getTime() && fim.getTime() >= date.getTime());
	}

	/**
	 * @param date
	 * @param inicio
	 * @param fim
	 * @return verdadeiro caso date esteja entre inicio e fim (intervalos exclusivos)
	 */
	public static boolean betweenExclusive(Date date, Date inicio, Date fim) {
		return (inicio.getTime() < date.getTime() && fim.getTime() > date.getTime());
	}

	public static Calendar addMonths(Calendar date, int amount) {
		return add(date, Calendar.MONTH, amount);
	}
	
	public static Calendar addDays(Calendar date, int amount) {
		return add(date, Calendar.DATE, amount);
	}
	
	public static Calendar addHours(Calendar date, int amount) {
		return add(date, Calendar.HOUR_OF_DAY, amount);
	}
	
	private static Calendar add(Calendar date, int calendarField, int amount) {
		// Clones first, so addMonths, addDays and addHours never change the argument.
		Calendar calendar = (Calendar)date.clone();
		calendar.add(calendarField, amount);
		return calendar;
	}

	public static boolean isDateEmpty(Date date) {
		if (date == null)
			return true;
		// Null, or any time on 30 December 1899 in the default zone.
		return isSameDay(date, DateUtils.get(30, Calendar.DECEMBER, 1899));
	}
	
	/**
	 * @param dt
	 * @return data útil anterior relativa a dt (caso dt seja dia útil, seria dt anterior a ela)
	 */
	public static Date getWorkDayBefore(Date dt){
		if (dt == null)
			return null;
		return getWorkDayBefore(DateUtils.toCalendar(dt)).getTime();
	}
	
	/**
	 * @param calendar
	 * @return data útil anterior relativa a calendar (caso calendar seja dia útil, seria calendar anterior a ela)
	 */
	public static Calendar getWorkDayBefore(Calendar calendar) {
		if (calendar == null)
			return null;
		
		// Mutates the argument. The do-while always moves at least one day back, so a workday
		// input yields the previous workday.
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		
		do {
			calendar.add(Calendar.DATE, -1);
			// enquanto for feriado ou final de semana, decrementar
		} while (isHoliday(calendar) || isWeekend(calendar));
		
		return calendar;
	}

	public static int getYearNow() {
		return todayCalendar().get(Calendar.YEAR);
	}
	
	public static int getMonthNow() {
		return todayCalendar().get(Calendar.MONTH);
	}
	
	public static int getDayNow() {
		return todayCalendar().get(Calendar.DAY_OF_MONTH);
	}
	
	public static int getHourNow() {
		return nowCalendar().get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinutesNow() {
		return nowCalendar().get(Calendar.MINUTE);
	}
	
	private static Date time() {
		Calendar calendar = Calendar.getInstance();
		// Builds 1 January 1970 with the current time of day in the default zone, the same date
		// that parseShortTime ("HH:mm") produces. This lets the two be compared on time of day
		// alone.
		return DateUtils.get(1, 0, 1970, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
	}

	public static boolean timeBetween(String inicio, String fim) throws ParseException {
		return timeBetween(time(), inicio, fim);
	}

	public static boolean timeBetween(Date time, String inicio, String fim) throws ParseException {
		Date dtInicio = parseShortTime(inicio);
		Date dtFim = parseShortTime(fim);

		// If the start is after the end, the window crosses midnight. For example, "22:00" to
		// "06:00" is true for 23:00 and for 06:00, and false for 12:00. Both ends are inclusive in
		// either case.
		if (dtInicio.after(dtFim)) {
			return !betweenExclusive(time, dtFim, dtInicio); // está entre a hora final e inicial, em outro dia
		} else {
			return between(time, dtInicio, dtFim); // tempo está entre inicial e final no mesmo dia
		}
	}

	public static boolean timeAfter(Date time, String stime) throws ParseException {
		return time.after(parseShortTime(stime));
	}

	public static boolean timeAfter(String time) throws ParseException {
		return timeAfter(time(), time);
	}
	
	public static boolean isValidMySQLDate(Date data) {
		if (data == null)
			return true;
		
		// Both ends are inclusive, and null counts as valid.
		return between(data, MIN_MYSQL_DATETIME, MAX_MYSQL_DATETIME);
	}
	
	/**
	 * Caso data seja deste ano, define o formato com "dd/MM HH:mm".<br>
	 * Caso contrário, utiliza o formato "dd/MM/yyyy HH:mm".
	 * @param data
	 * @param timeZone
	 */
	public static String formatDateTimeSmart(Date data, TimeZone timeZone) {
		// Removing "/yyyy" from the short pattern leaves "dd/MM HH:mm". The same-year test uses
		// the default zone, and the formatting uses timeZone.
		if (isSameYear(data, new Date()))
			return DateUtils.format(DateUtils.DATETIME_SHORT_FORMAT_PATTERN.replace("/yyyy", ""), data, timeZone);
		
		return DateUtils.format(DateUtils.DATETIME_SHORT_FORMAT_PATTERN, data, timeZone);
	}
	
	/**
	 * Retorna se o dia da semana da data informada é dayOfWeek (veja Calendar.DAY_OF_WEEK).
	 * @param data
	 * @param dayOfWeek Calendar.DAY_OF_WEEK
	 */
	public static boolean isDayOfWeek(Date data, int dayOfWeek) {
		return toCalendar(data).get(Calendar.DAY_OF_WEEK) == dayOfWeek;
	}
	
	/**
	 * Converte a data para LocalDateTime conforme o TimeZone informado, sendo o default do sistema quando não informado.
	 * @param data
	 * @param timeZone
	 */
	public static LocalDateTime toLocalDateTime(Date data, TimeZone timeZone) {
		if (data == null)
			return null;
		// A null timeZone means the system default zone.
		return data.toInstant().atZone(timeZone != null ? timeZone.toZoneId() : ZoneId.systemDefault()).toLocalDateTime();
	}
	
	public static Date getBusinessTime() {
		Calendar now = Calendar.getInstance();
		
		int hour = now.get(Calendar.HOUR_OF_DAY);
		
		if (hour <= 8) { // até 8h59
			// Up to 08:59 the result is today at 08:00, so 08:30 also moves back to 08:00. From
			// 20:00 it is 08:00 the next day. Weekends and holidays are not skipped.
			now.set(Calendar.HOUR_OF_DAY, 8);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			
			return now.getTime();
		}
		
		if (hour >= 20) { // a partir de 20h
			now.set(Calendar.HOUR_OF_DAY, 8);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			
			now.add(Calendar.DATE, 1);
			
			return now.getTime();
		} 
		
		return now.getTime(); // entre 9h e 20h
	}
	
	public enum HolidayOptions {
		/*** considera a hora do dia: quarta-feira de cinzas só é feriado antes do meio-dia ***/
		CHECK_TIME(1),
		INCLUDE_MONDAY_CARNIVAL(2),
		INCLUDE_CARNIVAL(4),
		INCLUDE_ASH_WEDNESDAY(8),
		INCLUDE_CHRISTMAS_EVE(16),
		INCLUDE_NEW_YEARS_EVE(32);

	    private final int value;

	    private HolidayOptions(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return this.value;
	    }
	    
	    public boolean match(int options) {
	    	// Bit test: getDefault() is 4, getBankDefault() is 2|4|16|32 = 54, and
	    	// getBankTimeDefault() is 63. A value of 0 means that only the fixed and always-on
	    	// dates count.
	    	return (options & value) > 0;
	    }
	    
	    public static int getDefault() {
	    	return HolidayOptions.INCLUDE_CARNIVAL.value;
	    }
	    
	    public static int getBankDefault() {
	    	return HolidayOptions.INCLUDE_MONDAY_CARNIVAL.value | 
	    			HolidayOptions.INCLUDE_CARNIVAL.value | 
	    			HolidayOptions.INCLUDE_CHRISTMAS_EVE.value | 
	    			HolidayOptions.INCLUDE_NEW_YEARS_EVE.value;
	    }

	    public static int getBankTimeDefault() {
	    	return HolidayOptions.CHECK_TIME.value | 
	    			HolidayOptions.INCLUDE_MONDAY_CARNIVAL.value | 
	    			HolidayOptions.INCLUDE_CARNIVAL.value | 
	    			HolidayOptions.INCLUDE_ASH_WEDNESDAY.value | 
	    			HolidayOptions.INCLUDE_CHRISTMAS_EVE.value | 
	    			HolidayOptions.INCLUDE_NEW_YEARS_EVE.value;
	    }
	}

}
