// Stand-in for the host platform: one row of a distributed data set, read by position.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.stub.algo.Conv;

/** Holds the given array itself; typed getters convert the value, null stays null. */
public class RowX implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object[] values;

	public RowX(Object[] values) {
		this.values = values;
	}

	public RowX(int size) {
		this(new Object[size]);
	}

	public int size() {
		return values.length;
	}

	public Object get(int index) {
		return values[index];
	}

	public void set(int index, Object value) {
		values[index] = value;
	}

	public String getString(int index) { return Conv.toStr(values[index]); }

	public Long getLong(int index) { return Conv.toLong(values[index]); }

	public Integer getInteger(int index) { return Conv.toInteger(values[index]); }

	public Double getDouble(int index) { return Conv.toDouble(values[index]); }

	public BigDecimal getBigDecimal(int index) { return Conv.toBigDecimal(values[index]); }

	public Boolean getBoolean(int index) { return Conv.toBoolean(values[index]); }

	public Date getDate(int index) { return Conv.toDate(values[index]); }

	/** A copy of the values. */
	public Object[] values() {
		return values.clone();
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
