/*
 * Static number helpers extending the commons-lang3 NumberUtils: loose conversion of objects and
 * strings to int or long with defaults, formatting through shared DecimalFormat patterns, parsing
 * of currency text, null-tolerant BigDecimal comparisons, and cents or CNAB-style conversions.
 * DecimalFormat keeps mutable state, so each pattern is one shared static instance and every use
 * of it synchronizes on that instance. The comparison overloads taking two BigDecimals read null
 * as zero, while the int overloads call compareTo on value1 directly, so a null value1 there
 * fails.
 */
package evnedor.commons.utils;

import com.google.gson.internal.LazilyParsedNumber;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {

	/**
	 * Grouped with exactly two decimals, using the default locale's symbols; parse also uses this
	 * instance, so format and parse share one lock.
	 */
	private final static DecimalFormat df = new DecimalFormat("#,##0.00");
	private final static DecimalFormat dfInt9 = new DecimalFormat("###,###,###");
	private final static DecimalFormat dfDelphi = new DecimalFormat("#0.00");
	private final static DecimalFormat dfPercent = new DecimalFormat("#0.###");
	private final static DecimalFormat dfFourDecimalPlaces = new DecimalFormat("##0.0000");
	/**
	 * R and $ are literal prefix characters here, not a currency pattern symbol, so the output
	 * does not vary with the locale's currency.
	 */
	private final static DecimalFormat dfReal = new DecimalFormat("R$ #,##0.00");
	
	/**
	 * Converte Object para int tratando nulo na entrada
	 * @param value Objeto que será convertido para inteiro
	 * @return valor inteiro, retorna 0 se value for nulo
	 */
	public static int toInt(Object value) {
		return toInt(value, 0);
	}
	
	/**
	 * Converte Object para int
	 * @param value Objeto que será convertido para inteiro
	 * @param defaultValue valor padrão para ser retornado se value for nulo
	 * @return valor inteiro, retorna defaultValue se value for nulo
	 */
	public static int toInt(Object value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		// Any Number is truncated by intValue, so 3.9 gives 3.
		if (value instanceof Number) {
			return ((Number)value).intValue();
		}
		if (value instanceof String) {
			// Non-numeric text or text with spaces throws NumberFormatException rather than
			// falling back to defaultValue.
			return Integer.parseInt((String)value);
		}
		if (value instanceof Boolean) {
			// true maps to 1 and false to 0; any other type falls through to the exception below.
			return (((Boolean)value) ? 1 : 0);
		}
		throw new RuntimeException("Tipo não suportado: "+value.getClass());
	}

	/**
	 * Converte Object para long
	 * @param value Objeto que será convertido para inteiro
	 * @param defaultValue valor padrão para ser retornado se value for nulo
	 * @return valor inteiro, retorna defaultValue se value for nulo
	 */
	public static long toLong(Object value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Number) {
			return ((Number)value).longValue();
		}
		// Only Number and String are accepted; unlike toInt, a Boolean reaches the exception.
		if (value instanceof String) {
			return Long.parseLong((String)value);
		}
		throw new RuntimeException("Tipo não suportado: "+value.getClass());
	}

	public static long toLong(Object value) {
		return toLong(value, 0);
	}
	
	public static String formatInt9(int i) {
		synchronized (dfInt9) { 
			return dfInt9.format(i);
		}
	}
	
	public static String formatInt6(String str) {
		// Splits after the third character, so "123456" gives "123.456"; input shorter than three
		// characters throws.
		return str.substring(0,3) + "." + str.substring(3);
	}
	
	public static String format(double value) {
		synchronized (df) { 
			return df.format(value);
		}
	}
	
	public static double parse(String str) throws ParseException {
		synchronized (df) {
			return df.parse(str).doubleValue();
		}
	}
	
	public static String format(BigDecimal value) {
		synchronized (df) { 
			return df.format(value);
		}
	}
	
	public static String formatDelphi(double value) {
		synchronized (dfDelphi) {
			return dfDelphi.format(value);
		}
	}
	
	public static String formatDelphi(BigDecimal value) {
		if (value == null) { 
			return "0.00";
		}
		synchronized (dfDelphi) { 
			return dfDelphi.format(value);
		}
	}
	
	public static String formatPorcentagem(BigDecimal value) {
		synchronized (dfPercent) { 
			return dfPercent.format(value);
		}
	}

	public static String formatFourDecimalPlaces(BigDecimal value) {
		synchronized (dfFourDecimalPlaces) {
			return dfFourDecimalPlaces.format(value);
		}
	}

	public static long[] parseLong(String[] value) {
		long[] retorno = new long[value.length];
		for (int i=0; i<value.length; i++) {
			// One bad element throws and no array is returned.
			retorno[i] = Long.parseLong(value[i]);
		}
		return retorno;		
	}
	
	public static long parseLong(String value, long defaultValue) {
		if (value != null) {
			// Surrounding spaces are removed first, so " 42 " gives 42; blank or unparsable text
			// returns defaultValue.
			value = value.trim();
			if (value.length() > 0) {
				try {
					return Long.parseLong(value);
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
		}
		return defaultValue;
	}
	
	public static double getDouble(BigInteger value) {
		if (value != null) {
			return value.doubleValue();
		} else {
			return 0;
		}
	}
	
	public static int compare(Number n1, Number n2) {
		if ((n1 instanceof LazilyParsedNumber) && (n2 instanceof LazilyParsedNumber)) {
			// LazilyParsedNumber has no compareTo in Gson; its text is compared exactly as a BigDecimal.
			return new BigDecimal(n1.toString()).compareTo(new BigDecimal(n2.toString()));
		} else if ((n1 instanceof Integer) && (n2 instanceof Integer)) {
			return ((Integer) n1).compareTo((Integer)n2);
		} else if ((n1 instanceof Long) && (n2 instanceof Long)) {
			return ((Long) n1).compareTo((Long)n2);
		} else if ((n1 instanceof Double) && (n2 instanceof Double)) {
			return ((Double) n1).compareTo((Double)n2);
		} else if ((n1 instanceof Float) && (n2 instanceof Float)) {
			return ((Float) n1).compareTo((Float)n2);
		} else if ((n1 instanceof Byte) && (n2 instanceof Byte)) {
			return ((Byte) n1).compareTo((Byte)n2);
		} else if ((n1 instanceof Short) && (n2 instanceof Short)) {
			return ((Short) n1).compareTo((Short)n2);
		} else {
			// Pairs of differing types are compared as doubles, so Integer 3 and Long 3 compare
			// equal.
			return Double.compare(n1.doubleValue(), n2.doubleValue());
		}
	}
	
	/**
	 * Two text shapes are handled: "1,234.56 BRL" loses the suffix and commas, giving 1234.56,
	 * while "R$ 1.234,56" loses the prefix and dots and has its comma turned into a point, also
	 * giving 1234.56. Null or text left empty after trimming yields zero.
	 */
	public static BigDecimal parseCurrency(String str) {
		if (str == null) {
			return BigDecimal.ZERO;
		}
		StringBuilder builder = new StringBuilder(str);
		if (StringUtils.endsWith(builder, " BRL")) {
			builder.delete(builder.length()-4, builder.length());
			StringUtils.replace(builder, ",", "");
		} else {
			if (StringUtils.startsWith(builder, "R$ ")) {
				builder.delete(0, 3);
			}
			StringUtils.replace(builder, ".", "");
			StringUtils.replace(builder, ",", ".");
		}
		str = builder.toString().trim();
		if (str.length() == 0) {
			return BigDecimal.ZERO;
		}
		// Leftover non-numeric text makes the BigDecimal constructor throw NumberFormatException,
		// which the two-argument overload turns into its default.
		return new BigDecimal(str);
	}
	
	public static BigDecimal parseCurrency(String str, BigDecimal defaultValue) {
		try {
			return parseCurrency(str);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			return defaultValue;
		}
	}

	public static boolean equals(BigDecimal value1, BigDecimal value2) {
		// compareTo ignores scale, so 1.0 and 1.00 are equal, and null on either side counts as
		// zero.
		return ObjectUtils.defaultIfNull(value1, BigDecimal.ZERO).compareTo(ObjectUtils.defaultIfNull(value2, BigDecimal.ZERO)) == 0;
	}

	public static boolean equals(BigDecimal value1, int value2) {
		return value1.compareTo(new BigDecimal(value2)) == 0;
	}
	
	public static boolean lessThan(BigDecimal value1, BigDecimal value2) {
		return ObjectUtils.defaultIfNull(value1, BigDecimal.ZERO).compareTo(ObjectUtils.defaultIfNull(value2, BigDecimal.ZERO)) < 0;
	}

	public static boolean lessThan(BigDecimal value1, int value2) {
		return value1.compareTo(new BigDecimal(value2)) < 0;
	}

	public static boolean lessThanZero(BigDecimal value1) {
		return lessThan(value1, 0);
	}

	public static boolean lessEqualsZero(BigDecimal value1) {
		return lessEquals(value1, 0);
	}
	
	public static boolean lessEquals(BigDecimal value1, BigDecimal value2) {
		return ObjectUtils.defaultIfNull(value1, BigDecimal.ZERO).compareTo(ObjectUtils.defaultIfNull(value2, BigDecimal.ZERO)) <= 0;
	}

	public static boolean lessEquals(BigDecimal value1, int value2) {
		return value1.compareTo(new BigDecimal(value2)) <= 0;
	}

	public static boolean greaterThan(BigDecimal value1, BigDecimal value2) {
		return ObjectUtils.defaultIfNull(value1, BigDecimal.ZERO).compareTo(ObjectUtils.defaultIfNull(value2, BigDecimal.ZERO)) > 0;
	}
	
	public static boolean greaterThan(BigDecimal value1, int value2) {
		return value1.compareTo(new BigDecimal(value2)) > 0;
	}
	
	public static boolean greaterThanZero(BigDecimal value1) {
		// Null is checked here because the int overload below would dereference it.
		if (value1 == null) {
			return false;
		}
		return greaterThan(value1, 0);
	}

	public static boolean greaterEquals(BigDecimal value1, BigDecimal value2) {
		return ObjectUtils.defaultIfNull(value1, BigDecimal.ZERO).compareTo(ObjectUtils.defaultIfNull(value2, BigDecimal.ZERO)) >= 0;
	}

	public static boolean greaterEquals(BigDecimal value1, int value2) {
		return value1.compareTo(new BigDecimal(value2)) >= 0;
	}

	public static BigDecimal max(BigDecimal value1, int value2) {
		return max(new BigDecimal(value2), value1);
	}
	
	public static BigDecimal max(BigDecimal value1, BigDecimal value2) {
		// On a tie value1 is returned.
		return value1.compareTo(value2) < 0 ? value2 : value1;
	}

	public static BigDecimal min(BigDecimal value1, BigDecimal value2) {
		return value1.compareTo(value2) > 0 ? value2 : value1;
	}
	
	public static int toCents(BigDecimal value) {
		// intValue truncates the fraction, so 12.345 becomes 1234.5 and then 1234; results outside
		// the int range keep only the low-order bits.
		return value.multiply(new BigDecimal(100)).intValue();
	}
	
	public static BigDecimal fromCents(int value) {
		// Scale is fixed at 2, so 1234 gives 12.34 and 5 gives 0.05.
		return new BigDecimal(value).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
	}
	
	public static BigDecimal toValueCNAB(String value) {
		// The last two characters become the decimals: "000012345" becomes "0000123.45" and parses
		// to 123.45. Input shorter than two characters throws.
		return createBigDecimal(value.substring(0, value.length()-2)+"."+value.substring(value.length()-2));
	}

	public static String fromValueCNAB(BigDecimal value) {
		// Rounds to two decimals and drops the point, so 123.4 gives "12340" and 1.005 gives
		// "101".
		return value.setScale(2, RoundingMode.HALF_UP).toString().replace(".", "");
	}
	
	public static Long toNullIfZero(long value) {
		// Negative values also become null, not just zero.
		if (value > 0) {
			return value;
		} else {
			return null;
		}
	}
	
	public static Integer toNullIfZero(int value) {
		if (value > 0) {
			return value;
		} else {
			return null;
		}
	}
	
	public static long toZeroIfNull(Long value) {
		if (value == null) {
			return 0;
		} else {
			return value;
		}
	}

	public static BigDecimal toZeroIfNull(BigDecimal value) {
		if (value == null) {
			return BigDecimal.ZERO;
		} else {
			return value;
		}
	}

	public static String fromSheetValue(BigDecimal value) {
		// Only the decimal point is swapped, so 12.5 gives "12,5" with no grouping.
		return value.toString().replace(".", ",");
	}
	
	public static String formatCurrency(BigDecimal valor, Locale locale) {
		// A new NumberFormat is created per call, so no lock is needed, unlike the shared
		// instances above.
		return NumberFormat.getCurrencyInstance(locale).format(valor);
	}

	public static String formatCurrency(int valor, Locale locale) {
		return formatCurrency(new BigDecimal(valor), locale);
	}

	public static String formatReal(BigDecimal valor) {
		// Shares the grouping and two decimals of df behind the literal prefix, so 1234.5 gives
		// "R$ 1,234.50" when the default locale uses a comma for grouping and a point for
		// decimals.
		synchronized (dfReal) {
			return dfReal.format(valor);
		}
	}
}
