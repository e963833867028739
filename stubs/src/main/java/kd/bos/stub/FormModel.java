// Stand-in for the host platform: the data model of an open form over one data entity; a set value reaches
// the plug-ins' propertyChanged unless the model is in init mode or the value is unchanged.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel implements IDataModel {
	private final MainEntityType type;
	private final DynamicObject data;
	private final FormView view;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private boolean init;
	private boolean dataChanged;

	FormModel(MainEntityType type, DynamicObject data, FormView view) {
		this.type = type;
		this.data = data;
		this.view = view;
	}

	/** The property of a key: a header field, or a field of an entry or sub-entry. */
	IDataEntityProperty property(String key) {
		IDataEntityProperty p = type.findProperty(key);
		if (p == null) {
			throw new IllegalArgumentException("No field " + key + " in " + type.getName());
		}
		return p;
	}

	/** The row that holds a key: the header, or the given row (the current row when row < 0) of the key's entry. */
	private DynamicObject holder(IDataEntityProperty p, int row) {
		DynamicObjectType owner = (DynamicObjectType) p.getParent();
		if (!(owner instanceof EntryType)) {
			return data;
		}
		DynamicObjectCollection rows = getEntryEntity(owner.getName());
		int index = row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
		return index >= 0 && index < rows.size() ? rows.get(index) : null;
	}

	public Object getValue(String key) {
		return getValue(key, -1);
	}

	public Object getValue(String key, int row) {
		DynamicObject holder = holder(property(key), row);
		return holder == null ? null : holder.get(key);
	}

	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	public void setValue(String key, Object value, int row) {
		IDataEntityProperty p = property(key);
		DynamicObject holder = holder(p, row);
		Object old = holder.get(p);
		holder.set(p, value);
		Object now = holder.get(p);
		dataChanged = true;
		if (!init && !Objects.equals(plain(old), plain(now))) {
			int index = holder == data ? -1 : row < 0 ? getEntryCurrentRowIndex(((DynamicObjectType) p.getParent()).getName()) : row;
			view.propertyChanged(new PropertyChangedArgs(p, new ChangeData[] { new ChangeData(index, holder, now, old) }));
		}
	}

	private static Object plain(Object v) {
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : "".equals(v) ? null : v;
	}

	public DynamicObject getDataEntity() {
		return data;
	}

	/**
	 * The includeEntry argument is ignored in this stub, which always returns the one data entity
	 * it was given with whatever entry rows it holds; the platform's model, by contrast, makes the
	 * entry rows part of the returned entity only when true is passed.
	 */
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	/** The rows of an entry; a sub-entry's rows are those under its parent entry's current row. */
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		DynamicObjectType parent = type.getAllEntities().get(entryKey).getParent();
		DynamicObject holder = parent == type ? data : getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
		return holder == null ? new DynamicObjectCollection() : holder.getDynamicObjectCollection(entryKey);
	}

	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	public int getEntryCurrentRowIndex(String entryKey) {
		return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
	}

	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		currentRows.remove(entryKey);
		dataChanged = true;
	}

	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.addNew();
		currentRows.put(entryKey, rows.size() - 1);
		dataChanged = true;
		return rows.size() - 1;
	}

	public void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		for (int row = 0; row < valueSetter.getCount(); row++) {
			DynamicObject added = rows.addNew();
			for (int i = 0; i < valueSetter.getFields().size(); i++) {
				added.set(valueSetter.getFields().get(i), valueSetter.getValues(row)[i]);
			}
		}
		dataChanged = true;
	}

	public void beginInit() {
		init = true;
	}

	public void endInit() {
		init = false;
	}

	public boolean isDataChanged() {
		return dataChanged;
	}

	public void setDataChanged(boolean changed) {
		dataChanged = changed;
	}
}
