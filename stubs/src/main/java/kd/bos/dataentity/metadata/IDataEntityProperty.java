// Stand-in for the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	String getAlias();

	IDataEntityType getParent();

	LocaleString getDisplayName();

	Class<?> getPropertyType();

	Object getValueFast(Object dataEntity);

	void setValueFast(Object dataEntity, Object value);
}
