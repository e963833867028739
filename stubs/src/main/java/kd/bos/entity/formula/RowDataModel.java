// Stand-in for the host platform: the data model of a formula over a row of an entity (the header or an entry): reads field values by key.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class RowDataModel {
	private final String entityKey;
	private final MainEntityType mainType;
	private DynamicObject rowContext;
	private int rowIndex;

	/** A model over rows of the entity entityKey (the bill's name for its header, an entry's name) of mainType. */
	public RowDataModel(String entityKey, MainEntityType mainType) {
		this.entityKey = entityKey;
		this.mainType = mainType;
	}

	/** The row values are read from; its parent rows (up to the header) are reached through it. */
	public void setRowContext(DynamicObject rowContext) {
		setRowContext(rowContext, 0);
	}

	/** As setRowContext(row); where a key passes through an entry of the row, its row at rowIndex is read. */
	public void setRowContext(DynamicObject rowContext, int rowIndex) {
		this.rowContext = rowContext;
		this.rowIndex = rowIndex;
	}

	/**
	 * The value of a key that may be dotted, read from the row context: "qty" (a field of the row, else of the nearest
	 * row above it that has it: "billno" on an entry row reads the header), "billentry.qty" (a leading entity name
	 * starts at that row), "material.number" (through base data; null where a segment is null), "billentry.qty" on the
	 * header (the entry's row at the row index). A first segment that no row has fails.
	 */
	public Object getValue(String key) {
		String[] names = key.split("\\.");
		DynamicObject start = null;
		int first = 0;
		for (DynamicObject row = rowContext; row != null && names.length > 1; row = row.getParent()) {
			if (names[0].equals(row.getDataEntityType().getName())) {
				start = row;
				first = 1;
				break;
			}
		}
		for (DynamicObject row = rowContext; start == null && row != null; row = row.getParent()) {
			if (has(row, names[0])) {
				start = row;
			}
		}
		if (start == null) {
			throw new IllegalArgumentException("No field " + key + " in " + entityKey + " of " + (mainType == null ? null : mainType.getName()));
		}
		Object value = start;
		for (int i = first; i < names.length; i++) {
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				value = rowIndex < rows.size() ? rows.get(rowIndex) : null;
			}
			if (value == null) {
				return null;
			}
			if (!(value instanceof DynamicObject) || !has((DynamicObject) value, names[i])) {
				throw new IllegalArgumentException("No field " + key + " in " + entityKey + " of " + (mainType == null ? null : mainType.getName()));
			}
			value = ((DynamicObject) value).get(names[i]);
		}
		return value;
	}

	private static boolean has(DynamicObject row, String name) {
		return row.containsProperty(name) || (name.endsWith("_id") && row.containsProperty(name.substring(0, name.length() - 3)));
	}

	/**
	 * The field of a key that may be dotted: "qty", "billentry.qty", "customer.name", "billentry.material.unit.name".
	 * An entry segment steps into the entry, a base-data segment into its entity; null where a segment is not found.
	 */
	public static IDataEntityProperty findProperty(MainEntityType type, String key) {
		if (type == null || key == null) {
			return null;
		}
		String[] names = key.split("\\.");
		EntityType current = type;
		IDataEntityProperty p = null;
		for (int i = 0; i < names.length; i++) {
			p = current.findProperty(names[i]);
			if (p == null || i == names.length - 1) {
				break;
			}
			if (p instanceof EntryProp) {
				current = ((EntryProp) p).getItemType();
			} else if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
				current = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
			} else {
				return null;
			}
		}
		return p;
	}
}
