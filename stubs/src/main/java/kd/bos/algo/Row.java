// Stand-in for the host platform: one row of a data set, read by index or field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.stub.algo.Conv;

/** Typed getters convert the stored value (any Number or String); null stays null. */
public interface Row {

	RowMeta getRowMeta();

	Object get(int index);

	/** Throws when the row has no such field. */
	default Object get(String field) {
		return get(getRowMeta().getFieldIndex(field, true));
	}

	default String getString(int index) { return Conv.toStr(get(index)); }

	default String getString(String field) { return Conv.toStr(get(field)); }

	default Long getLong(int index) { return Conv.toLong(get(index)); }

	default Long getLong(String field) { return Conv.toLong(get(field)); }

	default Integer getInteger(int index) { return Conv.toInteger(get(index)); }

	default Integer getInteger(String field) { return Conv.toInteger(get(field)); }

	default Double getDouble(int index) { return Conv.toDouble(get(index)); }

	default Double getDouble(String field) { return Conv.toDouble(get(field)); }

	default BigDecimal getBigDecimal(int index) { return Conv.toBigDecimal(get(index)); }

	default BigDecimal getBigDecimal(String field) { return Conv.toBigDecimal(get(field)); }

	default Boolean getBoolean(int index) { return Conv.toBoolean(get(index)); }

	default Boolean getBoolean(String field) { return Conv.toBoolean(get(field)); }

	default Date getDate(int index) { return Conv.toDate(get(index)); }

	default Date getDate(String field) { return Conv.toDate(get(field)); }
}
