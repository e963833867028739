package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 由单据构建核销对象
 */
public class WriteOffGroupHelper {

    /**
     * 单据的核销对象：核销主字段所在的每一行（单据头字段时为单据本身）一个对象，主字段值为空或为0的行不参与核销。
     * 对象的核销数量和本次核销数量都取主字段值，辅助字段值按行取，整单标记取单据配置的整单字段（布尔值）
     *
     * @param typeConfig 核销类型
     * @param billConfig 单据所属的核销单据配置
     * @param bill 完整的单据
     * @return 核销对象，按行顺序
     */
    public static List<WriteOffObject> buildAutoWriteOffObjects(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig, DynamicObject bill) {
        WriteOffColumnConfig mainColumn = billConfig.getWriteOffColumnConfig();
        IWriteOffMainFieldCalPlugin mainFieldCal = mainColumn.mainFieldCalClass();
        String entryKey = mainFieldCal.mainFieldEntry();
        boolean isHead = StringUtils.isEmpty(entryKey) || billConfig.getBillType().equals(entryKey);
        List<DynamicObject> rows = isHead ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(entryKey);
        List<WriteOffObject> writeOffObjects = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            BigDecimal mainValue = mainFieldCal.mainFieldCal(row);
            if (mainValue == null || BigDecimal.ZERO.compareTo(mainValue) == 0) {
                continue;
            }
            WriteOffObjectBase objectBase = new WriteOffObjectBase();
            objectBase.setWriteOffObject(row);
            objectBase.setWfTypeEntity(typeConfig.getObj());
            objectBase.setWfBillEntity(billConfig.getObj());
            objectBase.setMainWFFieldIdKey(billConfig.getWfCalcFieldIdName());
            objectBase.setPrimaryColumn(mainColumn.getWfFieldInfo().getWriteOffFieldKey());
            objectBase.setPrimaryColumnEObjId(String.valueOf(mainColumn.getObjId()));
            objectBase.setWriteOffNumber(mainValue);
            objectBase.setCurWriteOffNumber(mainValue);
            for (WriteOffColumnConfig column : billConfig.getWriteOffColumnConfigs()) {
                if (column.isWriteOffCalcField()) {
                    continue;
                }
                BigDecimal assistValue = column.mainFieldCalClass().mainFieldCal(row);
                if (assistValue != null) {
                    objectBase.getWriteOffValues().put(column.getWfFieldInfo().getWriteOffFieldKey(), assistValue);
                }
            }
            String wholeFieldKey = billConfig.getWholeFieldKey();
            if (StringUtils.isNotEmpty(wholeFieldKey)) {
                objectBase.setWhole(Boolean.TRUE.equals(objectBase.getValue(wholeFieldKey)));
            }
            writeOffObjects.add(new WriteOffObject(objectBase));
        }
        return writeOffObjects;
    }

    /**
     * 核销对象是否满足单据配置的过滤条件和高级过滤条件。条件为 CRCondition JSON，其过滤行和表达式都须满足；未配置条件时满足
     */
    public static boolean isPassCondition(WriteOffBillConfig billConfig, WriteOffObjectBase writeOffObject) {
        for (String condition : new String[] {billConfig.getCondition(), billConfig.getCCondition()}) {
            if (StringUtils.isBlank(condition)) {
                continue;
            }
            CRCondition crCondition = ConditionHelper.parseCondtion(condition);
            BOSExpression filterExpression = ConditionHelper.getExpressionFromCondtion(billConfig.getBillType(), crCondition);
            for (String expression : new String[] {filterExpression == null ? null : filterExpression.getExpression(), crCondition.getExpression()}) {
                if (StringUtils.isNotBlank(expression)
                        && !ConditionHelper.checkHighCondition(expression, writeOffObject, writeOffObject.getWFBillEntityType())) {
                    return false;
                }
            }
        }
        return true;
    }
}
