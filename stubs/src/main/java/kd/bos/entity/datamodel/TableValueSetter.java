// Stand-in for the host platform: rows of values for an entry grid, by field, to be filled into a model in one go.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
	private final List<String> fields = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();

	public TableValueSetter(String... fields) {
		this.fields.addAll(Arrays.asList(fields));
	}

	public void addField(String field) {
		fields.add(field);
	}

	/** A row: one value per field, in the order the fields were added. */
	public void addRow(Object... values) {
		rows.add(values);
	}

	/** The number of rows. */
	public int getCount() {
		return rows.size();
	}

	/** The fields, in order; read by the stand-in's model when it fills an entry. */
	public List<String> getFields() {
		return fields;
	}

	/** The values of a row, one per field; read by the stand-in's model when it fills an entry. */
	public Object[] getValues(int row) {
		return rows.get(row);
	}
}
