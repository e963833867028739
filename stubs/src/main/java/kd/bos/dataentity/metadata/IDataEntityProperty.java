// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	String getAlias();

	/** The table group of a field kept in a split table ("<table>_<group>"), or null for a field in its entity's own table. */
	String getTableGroup();

	IDataEntityType getParent();

	LocaleString getDisplayName();

	Class<?> getPropertyType();

	Object getValueFast(Object dataEntity);

	void setValueFast(Object dataEntity, Object value);
}
