// Stand-in for the host platform: a query condition on an entity's fields (dotted paths through base data
// and entries), joined with and/or; AND binds before OR, as in SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * This stub decides matches in memory through test, reading each field path's value from a
 * function, whereas the platform's filter becomes a database query condition.
 */
public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String property;
	private final String cp;
	private final Object value;
	/** The filters joined to this one, each with "and" or "or". */
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] { "and", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] { "or", filter });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Every field path this filter and its joined filters read. */
	public List<String> getProperties() {
		List<String> all = new ArrayList<>(List.of(property));
		for (Object[] nest : nests) {
			all.addAll(((QFilter) nest[1]).getProperties());
		}
		return all;
	}

	/** Whether a row passes, reading each field path's value through the given function. */
	public boolean test(Function<String, Object> values) {
		boolean any = false;
		boolean all = compare(values.apply(property));
		for (Object[] nest : nests) {
			boolean next = ((QFilter) nest[1]).test(values);
			if ("and".equals(nest[0])) {
				all = all && next;
			} else {
				any = any || all;
				all = next;
			}
		}
		return any || all;
	}

	private boolean compare(Object raw) {
		Object actual = plain(raw);
		switch (cp) {
		case "=": return same(actual, value);
		case "!=":
		case "<>": return !same(actual, value);
		case ">": return order(actual, value) > 0;
		case ">=": return order(actual, value) >= 0;
		case "<": return order(actual, value) < 0;
		case "<=": return order(actual, value) <= 0;
		case "in": return values(value).stream().anyMatch(v -> same(actual, v));
		case "not in": return values(value).stream().noneMatch(v -> same(actual, v));
		case "like": return actual != null && actual.toString().matches(
				value.toString().replace("\\", "\\\\").replace(".", "\\.").replace("%", ".*").replace("_", "."));
		case "is null": return actual == null || "".equals(actual);
		case "is not null": return actual != null && !"".equals(actual);
		default: throw new IllegalArgumentException("Unknown compare " + cp);
		}
	}

	private static Collection<?> values(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof long[]) {
			return Arrays.stream((long[]) value).boxed().toList();
		}
		return List.of(value);
	}

	private static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
	}

	private static boolean same(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return a.toString().equals(b.toString());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int order(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number || b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
		}
		return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
		for (Object[] nest : nests) {
			s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
		}
		return s.toString();
	}
}
