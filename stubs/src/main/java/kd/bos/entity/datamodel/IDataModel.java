// Stand-in for the host platform: the data model of a form: the values of its data entity, its entries and their current rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
	Object getValue(String key);

	Object getValue(String key, int row);

	/** Sets a field of the header, or of the entry's current row; fires propertyChanged outside init mode. */
	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int row);

	void deleteEntryData(String entryKey);

	int createNewEntryRow(String entryKey);

	/** Adds the setter's rows to the entry, one new row each, filling the setter's fields. */
	void batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter);

	void beginInit();

	void endInit();

	boolean isDataChanged();

	void setDataChanged(boolean changed);
}
