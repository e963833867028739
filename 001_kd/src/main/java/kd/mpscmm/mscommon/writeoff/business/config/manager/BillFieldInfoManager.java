/*
 * Collects field paths of a bill entity and turns them into a BillFieldInfo that supplies the full
 * select-field string for queries. Callers first register paths with addFullFieldKey, which
 * resolves each path against the entity metadata. It records the property in billKeyEntry under
 * its entry key, or under null for header fields, and records base-data sub-fields to fetch in
 * billKeyRefField. getBillFieldInfo and buildSelectField then build one BillFieldInfo per entity
 * and entry key from those maps and cache it. getObjWithTransDO reuses the recorded sub-fields to
 * turn a flat base-data id into a data object.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillFieldInfo;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销选择字段生产计算类
 *
 */
public class BillFieldInfoManager {

	// 按单据、分录保存字段配置
	private Map<String, Map<String, Map<String, IDataEntityProperty>>> billKeyEntry = new HashMap<>(16);

	/**
	 * Maps entity to field name to the names of properties of the referenced base data that are
	 * selected with that field. For example, a unit field maps to precision and precisionaccount.
	 */
	private Map<String, Map<String, Set<String>>> billKeyRefField = new HashMap<>(16);

	/**
	 * Caches built infos under "entity-entryKey", and a null entry key yields the suffix "null".
	 * Once cached, an info is returned as is, so all fields must be registered before the first
	 * build for that key.
	 */
	private Map<String, BillFieldInfo> infos = new HashMap<>(16);

	/**
	 * Caches metadata lookups per entity for getEntityType. Every metadata lookup in this class
	 * goes through this cache.
	 */
	private Map<String, MainEntityType> cacheEntityType = new HashMap<>(16);

	/**
	 * Instances are obtained through create().
	 */
	private BillFieldInfoManager() {
	}

	private MainEntityType getEntityType(String entity) {
		MainEntityType entityType = cacheEntityType.get(entity);
		if (entityType == null) {
			entityType = MetadataServiceHelper.getDataEntityType(entity);
			cacheEntityType.put(entity, entityType);
		}
		return entityType;
	}

	/**
	 * 获取有核算维度的字段
	 */
	public List<String> getItemClassInfo(String entity, String entryKey) {
		// Requires addFullFieldKey to have been called for this entity, because fieldInfo is
		// dereferenced without a null check. Header fields are merged first and entry fields
		// second, so an entry field with the same name replaces a header one.
		Map<String, Map<String, IDataEntityProperty>> fieldInfo = billKeyEntry.get(entity);
		Map<String, IDataEntityProperty> propInfo = new HashMap<>(16);
		Map<String, IDataEntityProperty> headInfo = fieldInfo.get(null);
		if (headInfo != null) {
			propInfo.putAll(headInfo);
		}
		if (StringUtils.isNotEmpty(entryKey)) {
			Map<String, IDataEntityProperty> entryInfo = fieldInfo.get(entryKey);
			if (entryInfo != null) {
				propInfo.putAll(entryInfo);
			}
		}
		List<String> itemClassProp = new ArrayList<>(16);
		MainEntityType entityType = getEntityType(entity);
		for (Map.Entry<String, IDataEntityProperty> entryInfo : propInfo.entrySet()) {
			IDataEntityProperty prop = entryInfo.getValue();
			if (prop instanceof ItemClassProp) {
				ItemClassProp icProp = (ItemClassProp) prop;
				// Only item-class fields whose type field allows a customer or supplier base
				// entity are kept. All other item-class fields are skipped.
				ItemClassTypeProp classProp = (ItemClassTypeProp) entityType.findProperty(icProp.getTypePropName());
				// 只支持客户和供应商的核算维度
				List<String> baseEntityIds = classProp.getBaseEntityIds();
				if (!baseEntityIds.contains("bd_customer") && !baseEntityIds.contains("bd_supplier")) {
					continue;
				}
				IDataEntityType parent = icProp.getParent();
				itemClassProp.add(prop.getName());
				// An entry-level field is returned twice, as "f" and as "e.f" for field f on entry
				// e. A header field is returned once.
				if (!(parent instanceof MainEntityType)) {
					itemClassProp.add(entryKey + "." + prop.getName());
				}
			}
		}
		return itemClassProp;
	}

	/**
	 * Registers every path on a throwaway manager and returns the select string for the given
	 * entry. Nothing is cached across calls.
	 */
	public static String buildSelectField(String entity, String entryKey, List<String> selectFields) {
		BillFieldInfoManager infoManager = BillFieldInfoManager.create();
		for (String field : selectFields) {
			infoManager.addFullFieldKey(entity, field);
		}
		return infoManager.buildSelectField(entity, entryKey);
	}

	public static BillFieldInfoManager create() {
		return new BillFieldInfoManager();
	}

	public String buildSelectField(String billentity, String entryKey) {
		BillFieldInfo billFieldInfo = getBillFieldInfo(billentity, entryKey);
		return billFieldInfo.getFullSelectField();
	}

	public BillFieldInfo getBillFieldInfo(String billentity, String entryKey) {
		BillFieldInfo billFieldInfo = infos.get(billentity + "-" + entryKey);
		if (billFieldInfo == null) {
			 billFieldInfo = buildSelectFieldInfo(billentity, entryKey);
		}
		return billFieldInfo;
	}

	private BillFieldInfo buildSelectFieldInfo(String billentity, String entryKey) {
		Map<String, Map<String, IDataEntityProperty>> map = billKeyEntry.get(billentity);
		Map<String, Set<String>> refMap = billKeyRefField.get(billentity);
		BillFieldInfo fieldInfo = BillFieldInfo.build(billentity, entryKey, map, refMap);
		infos.put(billentity + "-" + entryKey, fieldInfo);
		return fieldInfo;
	}

	/**
	 * 添加台账、源单据 字段
	 *
	 * @param fullField 只支持到表体的一级关联，如“a.b.名称”，
	 * “a.b”为主表字段、分录字段，<br>
	 * “名称”为"a.b"相关联的基础资料的字段，
	 *
	 */
	public void addFullFieldKey(String entity, String fullField) {
		// An empty path is ignored. "e.seq" and "e.id" record the entry's own column under entry
		// e. "e.material.name" records material under e and records "name" as a sub-field of
		// material. "material.name" records material as a header field with the sub-field "name".
		if (StringUtils.isEmpty(fullField)) {
			return;
		}
		MainEntityType mainEntity = getEntityType(entity);
		String[] split = fullField.split("\\.");
		IDataEntityProperty firstPartProp = mainEntity.findProperty(split[0]);
		// 分录的字段
		if (firstPartProp instanceof EntryProp && split.length >= 2) {
			// 分录的字段：分录的id和分录seq字段
			if ("seq".equals(split[1]) || "id".equals(split[1])) {
				// The entry's seq and id columns are matched case-insensitively among the entry's
				// own properties, not found through the main entity.
				EntityType entryType = mainEntity.getAllEntities().get(split[0]);
				DataEntityPropertyCollection properties = entryType.getProperties();
				for (IDataEntityProperty prop : properties) {
					if (prop.getName().equalsIgnoreCase(split[1])) {
						addFieldKey(entity, firstPartProp.getName(), prop);
					}
				}
			} else {
				// The second segment is resolved on the whole main entity, not restricted to the
				// entry named by the first segment.
				IDataEntityProperty secondPartProp = mainEntity.findProperty(split[1]);
				if (secondPartProp instanceof EntryProp) {
					throw new KDBizException("not support subentry!");
				}
				if (secondPartProp == null) {
					throw new KDBizException(entity + "." + split[1] + " field not exist!");
				}
				addFieldKey(entity, firstPartProp.getName(), secondPartProp);
				if (split.length > 2) {
					addRefInfo(entity, secondPartProp.getName(), combineArray(split, 2));
				}
			}
		} else {
			// A lone entry key such as "e" also reaches this branch. Its EntryProp is then
			// recorded as a header field.
			if (firstPartProp == null) {
				throw new KDBizException(entity + "." + split[0] + " field not exist!");
			}
			addFieldKey(entity, null, firstPartProp);
			if (split.length > 1) {
				addRefInfo(entity, firstPartProp.getName(), combineArray(split, 1));
			}
		}
	}

	// 剔除数组前面的数据
	private String combineArray(String[] array, int removeFrontSize) {
		// Skips the first removeFrontSize elements by counting down and joins the rest with dots.
		// For example, ["e","material","name","x"] with 2 gives "name.x".
		List<String> strings = new ArrayList<>(16);
		for (int i = 0; i < array.length; i++) {
			if (--removeFrontSize < 0) {
				strings.add(array[i]);
			}
		}
		return String.join(".", strings);
	}

	private void addFieldKey(String entity, String entryKey, IDataEntityProperty prop) {
		// A property with the same name under the same entity and entry key replaces the earlier
		// one.
		Map<String, Map<String, IDataEntityProperty>> entryToFields = MapUtils.mapGetMapValue(billKeyEntry, entity);
		MapUtils.mapGetMapValue(entryToFields, entryKey).put(prop.getName(), prop);
		// 如果是基础资料，需要把基础资料关联的对象字段查询出来
		if (prop instanceof BasedataProp) {
			String fieldKey = prop.getName();
			String propEntity = ((BasedataProp) prop).getBaseEntityId();
			// For base data, sub-fields are added automatically: units get the precision fields,
			// currencies get amtprecision, and otherwise masterid is added when
			// MatcherUtil.isUseMasterid accepts the property.
			if ("bd_measureunits".equals(propEntity)) {
				// 单位
				addRefInfo(entity, fieldKey, "precision", "precisionaccount");
			} else if ("bd_currency".equals(propEntity)) {
				// 币别
				addRefInfo(entity, fieldKey, "amtprecision");
			} else if (MatcherUtil.isUseMasterid(prop)) {
				// masterid
				addRefInfo(entity, fieldKey, "masterid");
			}
		}
	}

	private void addRefInfo(String entity, String fieldKey, String... refProp) {
		// The sub-fields are held in a Set per field, so registering the same path twice does not
		// duplicate them.
		Map<String, Set<String>> fieldToRefProp = MapUtils.mapGetMapValue(billKeyRefField, entity);
		Set<String> refField = MapUtils.mapGetSetValue(fieldToRefProp, fieldKey);
		for (String ref : refProp) {
			refField.add(ref);
		}
	}

	/**
	 * 返回写处理之后的值
	 * @param writeOffObject writeOffObject
	 * @param sourceColumn sourceColumn
	 * @return Object
	 */
	@SdkDeprecated
	public Object getObjWithTransDO(WriteOffObjectBase writeOffObject, String sourceColumn) {
		DynamicObject wfDo = writeOffObject.getWriteOffObject();
		// Converts only for a "PlainObject" row whose bill has recorded sub-fields. In every other
		// case it falls back to writeOffObject.getValue.
		if ("PlainObject".equals(wfDo.getDataEntityType().getName())) {
			MainEntityType entityType = getEntityType(writeOffObject.getWFBillEntityName());
			Map<String, Set<String>> refInfos = billKeyRefField.get(writeOffObject.getWFBillEntityName());
			if (refInfos != null && !refInfos.isEmpty()) {
				String[] split = sourceColumn.split("\\.");
				for (String field : split) {
					IDataEntityProperty prop = entityType.findProperty(field);
					// The first segment that is a non-assistant base-data property decides the
					// result. Any later segments are not examined.
					if (prop instanceof BasedataProp && !(prop instanceof AssistantProp)
							&& ((BasedataProp) prop).getBaseEntityId() != null) {
						// The whole sourceColumn is read, not the matched segment. With "material"
						// and the sub-field precision, the method reads "material" and
						// "material.precision" and copies them into a new material object.
						Object dataId = wfDo.get(sourceColumn);
						// A null id, or a Long id of 0, yields null. Ids of other types are used
						// as they are.
						if (dataId != null
								&& (!(dataId instanceof Long) || Long.compare(0, (Long) dataId) != 0)) {
							// 基础资料需要转换成数据对象
							DynamicObject obj = getEntityType(((BasedataProp) prop).getBaseEntityId()).createInstance();
							obj.set("id", dataId);
							Set<String> refFields = refInfos.get(field);
							if (refFields != null) {
								for (String refField : refFields) {
									obj.set(refField, wfDo.get(sourceColumn + "." + refField));
								}
							}
							return obj;
						} else {
							return null;
						}
					}
				}
			}
		}
		return writeOffObject.getValue(sourceColumn);
	}
}
