// Stand-in for the host platform: the column layout of a data set.
package kd.bos.algo;

/**
 * Field names are matched ignoring case (the database may report upper-case column names);
 * a name that matches no field name is tried against the aliases. getFields() returns a new
 * array of copied Field objects, so changing them never changes this meta; build a new
 * RowMeta from them to get the changed layout.
 */
public class RowMeta {

	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
	}

	public Field[] getFields() {
		Field[] copy = new Field[fields.length];
		for (int i = 0; i < fields.length; i++) {
			copy[i] = fields[i].copy();
		}
		return copy;
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public Field getField(String name) {
		return fields[getFieldIndex(name, true)];
	}

	public String getFieldName(int index) {
		return fields[index].getName();
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	/** Throws when the field is missing. */
	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	/** Returns -1 for a missing field, or throws when {@code failIfMissing} is true. */
	public int getFieldIndex(String name, boolean failIfMissing) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getAlias() != null && fields[i].getAlias().equalsIgnoreCase(name)) {
				return i;
			}
		}
		if (failIfMissing) {
			throw new IllegalArgumentException("Field '" + name + "' not found in " + this);
		}
		return -1;
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(fields);
	}
}
