/*
 * Decides which fields are compatible with a given source property, so that only such fields pass
 * filterPro. filterPro applies an ordered chain of type rules. It hands base data sources to
 * checkBaseDataProp, which may walk a primary key field's parents up to the root entity. Link
 * entries are skipped as in the other strategies.
 */
package kd.mpscmm.mscommon.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;

public class TypeSelectStategy extends NoLowerAttrStategy {

	public TypeSelectStategy(IDataEntityProperty property) {
		this.property = property;
	}

	/**
	 * showItemClassProp decides whether item class fields match a base data source; the
	 * one-argument constructor keeps it true.
	 */
	public TypeSelectStategy(IDataEntityProperty property, boolean showItemClassProp) {
		this.property = property;
		this.showItemClassProp = showItemClassProp;
	}

	/**
	 * 源属性
	 */
	private IDataEntityProperty property;
	/**
	 * 是否展示属性分类
	 */
	private boolean showItemClassProp = true;

	@Override
	public boolean filterEntryPro(EntryType pro) {
		if (pro.getClass().equals(LinkEntryType.class))
			return false;
		return true;
	}

	/**
	 * Two fields match when both classes extend the same one of these; for instance, two TextProp
	 * subclasses match each other.
	 */
	private static final Class<?>[] superClass = { AmountProp.class, IntegerProp.class, QtyProp.class, TextProp.class,
			DateTimeProp.class };

	@Override
	public boolean filterPro(IDataEntityProperty pro) {
		// The first matching branch decides. An item class source accepts any base data field and
		// a flex source only flex fields. A text source also accepts long fields; otherwise the
		// classes must be identical.
		boolean isfilter = false;
		if (property instanceof ItemClassProp) {
			return pro instanceof BasedataProp;
		} else if (property instanceof FlexProp) {
			return pro instanceof FlexProp;
		} else if (property instanceof BasedataProp) {
			BasedataProp targetPro = (BasedataProp) property;
			isfilter = checkBaseDataProp(targetPro, pro);
		} else if (isSameSuperClass(property, pro, superClass)) {
			isfilter = true;
		} else if (property instanceof TextProp && pro instanceof LongProp) {
			isfilter = true;
		} else
			isfilter = pro.getClass().equals(property.getClass());

		return isfilter;
	}

	private boolean checkBaseDataProp(BasedataProp targetPro, IDataEntityProperty pro) {
		String baseEntityId = targetPro.getBaseEntityId();

		// The first matching branch decides; a primary key field matches when its root entity is
		// the base entity the source points to.
		if (pro instanceof ItemClassProp) {
			return showItemClassProp;
		} else if (pro instanceof MaterielProp) {
			return targetPro instanceof MaterielProp;
		} else if (pro instanceof BasedataProp) {
			BasedataProp sourceProp = (BasedataProp) pro;
			String sourceEntityId = sourceProp.getBaseEntityId();
			return baseEntityId.equals(sourceEntityId);
		} else if (pro instanceof PKFieldProp) {
			if (isSameEntityType(baseEntityId, pro))
				return true;
		}
		return false;
	}

	/**
	 * Climbs from the property's parent to the topmost entity type and compares that name, so a
	 * key field inside an entry still matches its main entity.
	 */
	private boolean isSameEntityType(String baseEntityId, IDataEntityProperty property) {
		IDataEntityType entityType = property.getParent();
		String entityKey = entityType.getName();

		while (null != entityType.getParent()) {
			entityType = entityType.getParent();
			entityKey = entityType.getName();
		}

		return baseEntityId.equals(entityKey);
	}

	private boolean isSameSuperClass(Object targetProp, Object sourceProp, Class<?>... classes) {
		Class<?> targetClass = targetProp.getClass();
		Class<?> sourceClass = sourceProp.getClass();
		for (Class<?> clazz : classes) {
			if (clazz.isAssignableFrom(targetClass) && clazz.isAssignableFrom(sourceClass)) {
				return true;
			}
		}
		return false;
	}

}
