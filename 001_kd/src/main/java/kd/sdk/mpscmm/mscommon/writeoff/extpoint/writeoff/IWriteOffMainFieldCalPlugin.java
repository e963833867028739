/*
 * Defines how the write-off main field named by getPluginField is computed for the bill types
 * whose entry IDs getWfTypeBillEntryId returns. parseWriteOffObj splits a bill into the objects to
 * compute over: either the rows of the entry named by mainFieldEntry, or the bill itself.
 * mainFieldCal and dynamicMainFieldCal compute the value. The defaults give zero, a precision of 4
 * and no entry name, so an implementation only has to override the parts it needs.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.EntryProp;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销主字段计算插件
 */
@SdkPublic
public interface IWriteOffMainFieldCalPlugin {

    /**
     * 获取该插件适用的核销单据类型分录ID
     * @return 核销单据类型分录ID集合
     */
    Set<Long> getWfTypeBillEntryId();

    /**
     * 核销单据字段：核销金额、核销数量、核销主数量、核销本位币
     * @return 插件计算的字段
     */
    String getPluginField();

    /**
     * 主字段计算结果的精度，默认4位
     * @param mainObject 核销对象
     * @return 精度
     */
    default int mainFieldPrecision(WriteOffObjectBase mainObject) {
        return 4;
    }

    /**
     * 自定义计算主数量
     *
     * @param wfOb 被核销单据
     * @return 计算出的主字段值，默认0
     */
    default BigDecimal mainFieldCal(DynamicObject wfOb) {
        return BigDecimal.ZERO;
    }

    /**
     * @param row 核销行
     * @return 计算出的主字段值，默认0
     * @deprecated 请使用mainFieldCal
     */
    @SdkDeprecated
    default BigDecimal wfManualmainFieldCal(Row row) {
        return BigDecimal.ZERO;
    }

    /**
     * 计算所需字段
     *
     * 默认返回空列表
     * @return 核销数量计算的字段
     * @deprecated 请使用mainFieldCal
     */
    @SdkDeprecated
    default List<String> calNeedFields() {
        // The returned empty list is immutable, so a caller must copy it before adding field
        // names.
        return Collections.emptyList();
    }

    /**
     * 返回主字段所在分录的标识，默认为空
     * @return 分录标识
     */
    default String mainFieldEntry() {
        return "";
    }

    /**
     * 将业务单据对象转成核销对象
     * 如果 mainFieldEntry() 指向单据分录，
     * 则拆分成分录行；否则为单据本身
     *
     * @param billObj 被核销单据
     * @return 被核销对象列表
     */
    default List<DynamicObject> parseWriteOffObj(DynamicObject billObj) {
        String mainFieldEntry = mainFieldEntry();
        // The bill's entity type must be a BillEntityType, or this cast throws ClassCastException.
        IDataEntityProperty property = ((BillEntityType) billObj.getDataEntityType()).findProperty(mainFieldEntry);
        List<DynamicObject> writeOffObjectList = new ArrayList<>(16);
        // instanceof is false for null, so an entry name that findProperty cannot resolve, or a
        // property that is not an entry, falls through to treating the whole bill as one object.
        // For example, a bill whose named entry has 3 rows gives a list of those 3 rows; otherwise
        // the result is a list of 1 holding the bill.
        if (property instanceof EntryProp) {
            DynamicObjectCollection entryRows = billObj.getDynamicObjectCollection(mainFieldEntry);
            for (DynamicObject entryRow : entryRows) {
                writeOffObjectList.add(entryRow);
            }
        } else {
            writeOffObjectList.add(billObj);
        }
        return writeOffObjectList;
    }

    /**
     * 自定义动态字段计算逻辑
     *
     * 默认返回：BigDecimal.ZERO
     * @param mapValue 字段值
     * @return 计算结果
     */
    default BigDecimal dynamicMainFieldCal(Map<String, Object> mapValue) {
        return BigDecimal.ZERO;
    }
}
