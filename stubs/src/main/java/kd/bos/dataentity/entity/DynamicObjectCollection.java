// Stand-in for the host platform: the rows of an entry of a dynamic object, or a list of query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType itemType;
	private final DynamicObject parent;

	public DynamicObjectCollection() {
		this(null, null);
	}

	public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent, Collection<DynamicObject> items) {
		this(itemType, parent);
		addAll(items);
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}

	public DynamicObject getParent() {
		return parent;
	}

	/** Adds a new row of the item type, with its sequence number set where the type has one. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		if (itemType.getProperty("seq") != null) {
			row.set("seq", size());
		}
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (parent != null) {
			row.setParent(parent);
		}
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		if (parent != null) {
			row.setParent(parent);
		}
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		rows.forEach(this::add);
		return !rows.isEmpty();
	}
}
