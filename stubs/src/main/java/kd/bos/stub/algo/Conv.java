// Stand-in for the host platform: value conversion and comparison for the data-set engine.
package kd.bos.stub.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.algo.DataType;

public final class Conv {

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	private Conv() {
	}

	public static BigDecimal toBigDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof BigInteger b) {
			return new BigDecimal(b);
		}
		if (v instanceof Double || v instanceof Float) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Number n) {
			return BigDecimal.valueOf(n.longValue());
		}
		if (v instanceof Boolean b) {
			return b ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public static Long toLong(Object v) {
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Number n && !(v instanceof BigDecimal)) {
			return n.longValue();
		}
		if (v instanceof Date d) {
			return d.getTime();
		}
		BigDecimal b = toBigDecimal(v);
		return b == null ? null : b.longValue();
	}

	public static Integer toInteger(Object v) {
		Long l = v instanceof Integer i ? Long.valueOf(i) : toLong(v);
		return l == null ? null : l.intValue();
	}

	public static Double toDouble(Object v) {
		if (v instanceof Number n) {
			return n.doubleValue();
		}
		BigDecimal b = toBigDecimal(v);
		return b == null ? null : b.doubleValue();
	}

	public static Boolean toBoolean(Object v) {
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return toBigDecimal(v).signum() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof LocalDateTime t) {
			return Timestamp.valueOf(t);
		}
		if (v instanceof LocalDate d) {
			return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		if (v instanceof Number n) {
			return new Date(n.longValue());
		}
		String s = v.toString().trim();
		for (String f : DATE_FORMATS) {
			if (s.length() == f.length()) {
				try {
					return new SimpleDateFormat(f).parse(s);
				} catch (ParseException e) {
					// try the next format
				}
			}
		}
		throw new IllegalArgumentException("Not a date: " + s);
	}

	public static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		return v instanceof BigDecimal b ? b.toPlainString() : v.toString();
	}

	/** The number a value stands for, or null when it is none (non-numeric strings included). */
	public static BigDecimal numOrNull(Object v) {
		if (v instanceof Number) {
			return toBigDecimal(v);
		}
		if (v instanceof String s) {
			try {
				return toBigDecimal(s);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** Orders any two values: null first, numbers by value, dates by time, else by text. */
	public static int compare(Object a, Object b) {
		if (a == b) {
			return 0;
		}
		if (a == null || b == null) {
			return a == null ? -1 : 1;
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = numOrNull(a), y = numOrNull(b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
		}
		if (a instanceof Date || b instanceof Date) {
			try {
				return Long.compare(toDate(a).getTime(), toDate(b).getTime());
			} catch (IllegalArgumentException e) {
				// not both dates: compare as text below
			}
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return Boolean.compare((Boolean) a, (Boolean) b);
		}
		return toStr(a).compareTo(toStr(b));
	}

	/** Equality as the engine sees it: 1, 1L and 1.00 are equal; null equals only null. */
	public static boolean eq(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		return key(a).equals(key(b)) || (!(a instanceof Number && b instanceof Number) && compare(a, b) == 0);
	}

	/** A value usable as a hash key, so that equal numbers of different types meet. */
	public static Object key(Object v) {
		if (v instanceof Number) {
			return toBigDecimal(v).stripTrailingZeros();
		}
		if (v instanceof Date d) {
			return d.getTime();
		}
		return v;
	}

	public static DataType typeOf(Object v) {
		if (v instanceof String) {
			return DataType.StringType;
		}
		if (v instanceof Boolean) {
			return DataType.BooleanType;
		}
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return DataType.IntegerType;
		}
		if (v instanceof Long) {
			return DataType.LongType;
		}
		if (v instanceof BigDecimal || v instanceof BigInteger) {
			return DataType.BigDecimalType;
		}
		if (v instanceof Double || v instanceof Float) {
			return DataType.DoubleType;
		}
		if (v instanceof Timestamp) {
			return DataType.TimestampType;
		}
		return v instanceof Date ? DataType.DateType : DataType.AnyType;
	}
}
