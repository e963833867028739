// Stand-in for the host platform: an entity (main entity or entry) built from the plain JSON metadata files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;

public class EntityType extends DynamicObjectType {

	public EntityType() {
	}

	public EntityType(String name) {
		super(name);
	}

	/** A field of this entity or of any of its entries, found by name. */
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty p = properties.get(name);
		if (p != null) {
			return p;
		}
		for (IDataEntityProperty entry : properties) {
			if (entry instanceof EntryProp) {
				p = ((EntryProp) entry).getItemType().findProperty(name);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/** This entity and all its entries and sub-entries, by name. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<>();
		all.put(name, this);
		for (IDataEntityProperty entry : properties) {
			if (entry instanceof EntryProp) {
				all.putAll(((EntryProp) entry).getItemType().getAllEntities());
			}
		}
		return all;
	}

	/** The fields of this level, entries left out. */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : properties) {
			if (!(p instanceof EntryProp)) {
				fields.put(p.getName(), p);
			}
		}
		return fields;
	}

	/** The fields of this entity and all its entries, entry row ids left out; a name used twice keeps its first field. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (EntityType entity : getAllEntities().values()) {
			for (IDataEntityProperty p : entity.getFields().values()) {
				if (entity == this || p != entity.getPrimaryKey()) {
					fields.putIfAbsent(p.getName(), p);
				}
			}
		}
		return fields;
	}

	/**
	 * A type of the same entity holding only the named fields ("field", an entry's as "entry.field"); primary keys and
	 * entry row numbers stay, an entry stays when one of its fields is named. The fields are this type's own.
	 */
	public EntityType getSubEntityType(Collection<String> fieldNames) {
		EntityType sub = this instanceof BillEntityType ? new BillEntityType(name, ((BillEntityType) this).getBillNo())
				: this instanceof EntryType ? new EntryType(name) : new MainEntityType(name);
		if (this instanceof MainEntityType) {
			((MainEntityType) sub).setAppId(((MainEntityType) this).getAppId());
			((MainEntityType) sub).setInheritPath(((MainEntityType) this).getInheritPath());
		}
		sub.setAlias(alias);
		sub.setDisplayName(displayName);
		sub.setParent(parent);
		sub.setDBRouteKey(dbRouteKey);
		sub.setPrimaryKey(primaryKey);
		for (IDataEntityProperty p : properties) {
			if (p instanceof EntryProp) {
				List<String> entryFields = new ArrayList<>();
				for (String fieldName : fieldNames) {
					if (fieldName.startsWith(p.getName() + ".")) {
						entryFields.add(fieldName.substring(p.getName().length() + 1));
					}
				}
				if (!entryFields.isEmpty()) {
					EntryProp entryProp = p instanceof SubEntryProp ? new SubEntryProp() : new EntryProp();
					entryProp.setName(p.getName());
					entryProp.setAlias(p.getAlias());
					entryProp.setDisplayName(p.getDisplayName());
					EntryType item = (EntryType) ((EntryProp) p).getItemType().getSubEntityType(entryFields);
					item.setParent(sub);
					entryProp.setItemType(item);
					sub.addProperty(entryProp);
				}
			} else if (p == primaryKey || fieldNames.contains(p.getName()) || this instanceof EntryType && "seq".equals(p.getName())) {
				sub.properties.add(p);
			}
		}
		return sub;
	}
}
