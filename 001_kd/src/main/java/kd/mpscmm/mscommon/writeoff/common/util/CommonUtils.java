/*
 * Static helpers for the write-off engine. They build a row-level formula data model over a bill
 * or entry row, join and truncate strings while skipping nulls, and collect the business keys of a
 * write-off record. They also check whether a plugin's declared write-off type ids cover a type,
 * merge write-back SQL maps, and list an entity's amount and quantity fields. All business keys go
 * through getWfBillKey, so the record key and the keys of the bills it references share one
 * format. The type checks treat a null id set as covering nothing.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.QtyProp;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * 核销通用工具
 */
public class CommonUtils {

    /**
     * 单据（单据头或分录行）的取值模型：按字段标识取值，可取上级行（单据头）的字段和基础资料的属性，如 "material.number"
     *
     * @param billObj 单据头或分录行
     * @return 以该行为当前行的取值模型
     */
    public static RowDataModel getBillEntry(DynamicObject billObj) {
        // Walks up to the root object, the bill header, because the model needs the main entity
        // type of the whole bill while the current row keeps billObj's own entity name. For an
        // entry row the loop stops one level up. The root's type must be a MainEntityType, or the
        // cast on the next line fails.
        DynamicObject bill = billObj;
        while (bill.getParent() != null) {
            bill = (DynamicObject) bill.getParent();
        }
        RowDataModel rowDataModel = new RowDataModel(billObj.getDataEntityType().getName(), (MainEntityType) bill.getDataEntityType());
        rowDataModel.setRowContext(billObj);
        return rowDataModel;
    }

    /**
     * 依次拼接文本，空值不拼接
     */
    public static String strConnect(String... strs) {
        // With no arguments, or only nulls, the result is an empty string.
        StringBuilder result = new StringBuilder();
        for (String str : strs) {
            if (str != null) {
                result.append(str);
            }
        }
        return result.toString();
    }

    /**
     * 截取前size个字符，不足时原样返回，空值返回null
     */
    public static String cutStr(String message, int size) {
        // Returns message itself when it is short enough. size must not be negative, since
        // substring then throws for any longer message. Example: "abcdef" with size 4 gives
        // "abcd".
        if (message == null || message.length() <= size) {
            return message;
        }
        return message.substring(0, size);
    }

    /**
     * 核销记录的业务标识（单据类型#主键）：记录本身；主辅列模板另加单据头和各分录的核销单据，上下模板另加各分录的核销单据
     */
    public static Set<String> buildBusinessKeys(DynamicObject recordBill, WriteOffTypeConfig typeConfig) {
        // A set, so a bill referenced by several entries yields one key.
        Set<String> businessInfos = new HashSet<>(16);
        // The record's own key uses its entity name and primary key, while referenced bills use
        // the bill type number (see addBusinessKey).
        businessInfos.add(getWfBillKey(recordBill.getDataEntityType().getName(), recordBill.getPkValue()));
        // Template types other than these two add nothing beyond the record's own key.
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == typeConfig.getWfRecordTemplateEnum()) {
            addBusinessKey(recordBill, "billtype", "billid", businessInfos);
            DynamicObjectCollection entryList = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                addBusinessKey(entry, "e_billtype", "e_billid", businessInfos);
            }
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == typeConfig.getWfRecordTemplateEnum()) {
            DynamicObjectCollection entryList = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                addBusinessKey(entry, "billtype", "billid", businessInfos);
            }
        }
        return businessInfos;
    }

    private static void addBusinessKey(DynamicObject recordObj, String billTypeKey, String billIdKey, Set<String> businessInfos) {
        DynamicObject billType = recordObj.getDynamicObject(billTypeKey);
        // A row without a bill type contributes no key.
        if (billType == null) {
            return;
        }
        // The referenced bill is keyed by the bill type's number and the id read with getLong from
        // the id field.
        businessInfos.add(getWfBillKey(billType.getString("number"), recordObj.getLong(billIdKey)));
    }

    /**
     * 单据的标识：单据类型#主键，如 "im_saloutbill#100"
     */
    public static String getWfBillKey(String billType, Object pk) {
        // pk is appended by string conversion, so a null pk gives the text null after the
        // separator.
        return billType + CommonConst.KDTX_SPIT_KEY + pk;
    }

    /**
     * 插件数组转为可增删的集合
     */
    public static <T> List<T> getPlugins(T[] plugins) {
        // Arrays.asList is fixed-size; copying into an ArrayList lets callers add or remove
        // plugins.
        return new ArrayList<>(Arrays.asList(plugins));
    }

    /**
     * 核销类别id集合（可增删）
     */
    public static Set<Long> getIdSet(Long... ids) {
        // Duplicate ids collapse into one entry.
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * 插件支持的核销类别是否包含该类别；插件未声明类别（null）时不包含
     */
    public static boolean isContain(Set<Long> typeIds, Long typeId) {
        return typeIds != null && typeIds.contains(typeId);
    }

    /**
     * 插件支持的核销类别是否包含其中任一类别；插件未声明类别（null）时不包含
     */
    public static boolean isContain(Set<Long> typeIds, Set<Long> checkTypeIds) {
        // Either set being null gives false. An empty checkTypeIds also gives false, because the
        // loop finds nothing.
        if (typeIds == null || checkTypeIds == null) {
            return false;
        }
        for (Long typeId : checkTypeIds) {
            if (typeIds.contains(typeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否跳过插件：插件支持的核销类别不包含该类别
     */
    public static boolean isJump(Set<Long> typeIds, Long typeId) {
        // A plugin with no declared types (null) is always skipped.
        return !isContain(typeIds, typeId);
    }

    /**
     * 合并回写SQL：类型 -> SQL -> 参数集合
     */
    public static void buildSqlMap(Map<String, Map<String, List<Object[]>>> target, Map<String, Map<String, List<Object[]>>> src) {
        MapUtils.add(target, src);
    }

    /**
     * 单据头（entityKey 为单据标识）或分录（entityKey 为分录标识）上的金额、数量字段；没有该实体时为空
     */
    public static List<String> getAmoutAndQtyFieldList(DynamicObject bill, String entityKey) {
        List<String> fields = new ArrayList<>(16);
        // The bill must have a MainEntityType. getAllEntities is looked up by entityKey, which may
        // name the header or an entry.
        EntityType entityType = ((MainEntityType) bill.getDataEntityType()).getAllEntities().get(entityKey);
        if (entityType == null) {
            return fields;
        }
        for (IDataEntityProperty property : entityType.getFields().values()) {
            // Only amount and quantity properties are kept, by their plain names, in the order the
            // entity's field map yields them.
            if (property instanceof AmountProp || property instanceof QtyProp) {
                fields.add(property.getName());
            }
        }
        return fields;
    }
}
