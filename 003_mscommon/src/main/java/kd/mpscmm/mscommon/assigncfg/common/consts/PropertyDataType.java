/*
 * Sorts field property classes into types so that fields can be filtered by type; isTypeOf matches
 * a property that is an instance of the type's class or of any subclass of it.
 */
package kd.mpscmm.mscommon.assigncfg.common.consts;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

/**
 * 字段数据类型，用于按类型筛选字段
 */
public enum PropertyDataType {
	TEXT(TextProp.class), INTEGER(IntegerProp.class), LONG(LongProp.class), DECIMAL(DecimalProp.class),
	BOOLEAN(BooleanProp.class), DATETIME(DateTimeProp.class), BASEDATA(BasedataProp.class);

	/**
	 * 该类型的字段属性类，子类也属于该类型
	 */
	private final Class<? extends IDataEntityProperty> propClass;

	PropertyDataType(Class<? extends IDataEntityProperty> propClass) {
		this.propClass = propClass;
	}

	/**
	 * isInstance is false for null, so a null property matches no type.
	 */
	public boolean isTypeOf(IDataEntityProperty pro) {
		return propClass.isInstance(pro);
	}
}
