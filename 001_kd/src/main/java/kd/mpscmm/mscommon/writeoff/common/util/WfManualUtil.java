/*
 * Resolves write-off main fields and form fields of a bill into query paths, using metadata from
 * EntityMetadataCache. A main field is a plain field key, a formula serialized as a CRCondition
 * JSON, or a plugin reference. getEntryKey tells these apart by the second segment after splitting
 * on CommonConst.SPIT ("B" formula, "C" plugin, anything else plain) and returns the id path of
 * the entity or entry that holds the field. getExpressionField and addFormFields turn field keys
 * into entry-qualified names and select clauses. The changeField overloads cut paths down to their
 * last segment.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

public class WfManualUtil {
	
	/**
	 * 获取表达式字段
	 * 
	 * @param billType
	 * @param wfMainField
	 * @return
	 */
	@SdkDeprecated
	public static Set<String> getExpressionField(String billType, String wfMainField) {
		
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
		// wfMainField must be a CRCondition JSON here; the variables of its expression are the
		// field keys to resolve.
		CRCondition condition = SerializationUtils.fromJsonString(wfMainField, CRCondition.class);
		String[] columns = FormulaEngine.extractVariables(condition.getExpression());

		Set<String> fieldSet = new HashSet<>(12);
		for (String column : columns) {
			IDataEntityProperty property = dataEntityType.findProperty(column);
			// Head fields have the bill itself as parent and stay bare; entry fields get their
			// entry name as prefix, e.g. "qty" in "billentry" gives "billentry.qty".
			String parent = property.getParent().getName();

			if (billType.equals(parent)) {
				// 单据属性(单据字段)
				fieldSet.add(column);
			} else {
				// 分录字段
				fieldSet.add(parent + "." + column);
			}
		}
		return fieldSet;
	}
	
	@SdkDeprecated
	public static String getEntryKey(String entityNumber, String wfMainField, Long writeOffTypeEntyId) {
		String[] split = wfMainField.split(CommonConst.SPIT);
		if(split.length > 1 && "B".equals(split[1])) { //公式字段
			return getFormulaEntryKey(entityNumber, wfMainField);
		}else if(split.length > 1 && "C".equals(split[1])) { //自定义插件单据主字段
			// The plugin is found by the first segment and the write-off type entry id; its
			// mainFieldEntry gives "id" when it names the bill itself, else "<entry>.id".
			IWriteOffMainFieldCalPlugin mainFieldCal = WfPluginExtFactory.getWfMainFiledPlugin(split[0], writeOffTypeEntyId);
			String entry = mainFieldCal.mainFieldEntry();
			return entityNumber.equals(entry) ? "id" : entry+".id";
		}else { //普通常规字段
			return getFieldEntryKey(entityNumber, wfMainField);
		}
	}
	
	private static String getFormulaEntryKey(String entityNumber, String wfMainFieldId) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

		CRCondition condition = SerializationUtils.fromJsonString(wfMainFieldId, CRCondition.class);
		String[] columns = FormulaEngine.extractVariables(condition.getExpression());

		// Only the formula's first variable is looked up, and its parent entity alone decides
		// whether head "id" or "<entry>.id" is returned.
		IDataEntityProperty property = dataEntityType.findProperty(columns[0]);
		String entryName = property.getParent().getName();

		if (!dataEntityType.getName().equals(entryName)) {
			return entryName + ".id";
		} else {
			return "id";
		}
	}
	
	/**
	 * 单据主字段默认值补充
	 * @param entityNumber
	 * @param wfMainField
	 * @return
	 */
	public static String getFieldEntryKey(String entityNumber, String wfMainField) {
		
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		String entryId = null;
		if(wfMainField != null) {
			// Plain keys take the text before the last dot plus ".id", so "billentry.material"
			// gives "billentry.id"; a bare key or null gives the bill's primary key name.
			int lastPointIndex = wfMainField.lastIndexOf('.');
			if(lastPointIndex == -1) {
				entryId = dataEntityType.getPrimaryKey().getName();
			}else {
				entryId = wfMainField.substring(0, lastPointIndex) + ".id";
			}
		}else {
			entryId = dataEntityType.getPrimaryKey().getName();
		}
		
		return entryId;
	}
	
	@SdkDeprecated
	public static WriteoffTemplateTypeEnum getWfTemplateType(String recordTypeName) {
		return WriteOffRecordHelper.getWfTemplateTypeByChildEntity(recordTypeName);
	}
	
	/**
	 * 拼接查询字段
	 * @param formFields
	 * @param entityNumber
	 * @return
	 */
	@SdkDeprecated
	public static StringBuilder addFormFields(Set<String> formFields, String entityNumber) {
		// 添加从表字段
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
		
		StringBuilder selectFieldSb = new StringBuilder();
		for (String item : formFields) {
			// Each item is looked up first as a bare field name in the bill's full field map.
			IDataEntityProperty prop = billAllFields.get(item);
			if(null == prop) {
				//如果在单据的字段内找不到，则从最后一个.开始再分割再查
				String[] split = item.split("\\.");
				if(split != null && split.length > 1) {
					IDataEntityProperty lastSegmentProp = billAllFields.get(split[split.length-1]);
					if(null != lastSegmentProp) {
						selectFieldSb.append(item).append(",");
						continue ;
					} else {
						throw new KDBizException(ResManager.loadKDString("实体:{0}字段:{1}不存在。", "WfManualUtil_0", "mpscmm-mscommon-writeoff", entityNumber, item));
					}
				} else {
					throw new KDBizException(ResManager.loadKDString("实体:{0}字段:{1}不存在。", "WfManualUtil_0", "mpscmm-mscommon-writeoff", entityNumber, item));
				}
			}
			IDataEntityType parentProp = prop.getParent();
            // A directly found field is expanded to its full path and aliased back, e.g. "qty" in
            // "subentry" under "billentry" gives "billentry.subentry.qty as qty".
            String field = getFieldPath(item, parentProp);
			selectFieldSb.append(field).append(" as ").append(item).append(",");
		}
        // Every field, including the last, is followed by a comma, so the caller must deal with
        // the trailing one.
        return selectFieldSb;
	}
	
	/**
	 * 获取字段路径
	 * @param field
	 * @param parentProp 父属性
	 * @return 最终得到的字段路径
	 */
	private static String getFieldPath(String field, IDataEntityType parentProp) {
		// Each call adds the current entry's name and moves to its parent, stopping at the first
		// parent that is not an EntryType.
		boolean isMainEntity = !(parentProp instanceof EntryType);
		String selectField;
        // 当前属性的父属性，如果仍为分录属性，说明当前字段仍属于分录
		if (!isMainEntity) {
			selectField = parentProp.getName() + "." + field;
            return getFieldPath(selectField, parentProp.getParent());
		}
        return field;
	}
	
	@SdkDeprecated
	public static Set<String> changeField(List<String> wfPluginFields) {
		Set<String> changeFields = new HashSet<>(16);
		for (String field : wfPluginFields) {
			// Keeps the last segment, so "billentry.qty" and "qty" both give "qty"; the Set merges
			// such duplicates.
			String[] changeField = field.split("\\.");
			changeFields.add(changeField[changeField.length-1]);
		}
		return changeFields;
	}
	
	@SdkDeprecated
	public static String changeField(String wfPluginFields) {
		String[] changeField = wfPluginFields.split("\\.");
		// Same last-segment rule for one path; a string with no dot comes back unchanged.
		return changeField[changeField.length-1];
	}
	
}
