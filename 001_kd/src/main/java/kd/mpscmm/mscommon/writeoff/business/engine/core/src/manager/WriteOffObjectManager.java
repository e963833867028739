/*
 * Static helpers that convert between the stored write-off number and the logical number. The
 * logical number has its sign flipped for objects marked invert.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager;

import java.math.BigDecimal;
import java.util.Map;

import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销对象数值工具：逻辑核销数量（反向核销的对象取反）的读写
 */
public class WriteOffObjectManager {

    /**
     * 逻辑核销数量：反向核销的对象为核销数量的相反数，其他对象即核销数量
     */
    public static BigDecimal getLogicWriteOffNumber(WriteOffObjectBase writeOffObject) {
        BigDecimal writeOffNumber = writeOffObject.getWriteOffNumber();
        // Example: a stored 50 reads as -50 on an inverted object and as 50 on a normal one.
        return writeOffObject.isInvert() ? writeOffNumber.negate() : writeOffNumber;
    }

    /**
     * 按逻辑核销数量设置核销数量，辅助字段数值按新旧核销数量的比例重算
     */
    public static void setLogicWriteOffNumber(WriteOffObjectBase writeOffObject, BigDecimal logicWriteOffNumber) {
        writeOffObject.setLogicWriteOffNumber(logicWriteOffNumber);
    }

    /**
     * 按逻辑核销数量设置核销数量，辅助字段数值不按比例重算，而是减去已分出的部分：
     * 对象拆成两份时，一份按比例重算，另一份取差额，两份之和与拆分前相等、没有舍入差
     *
     * @param writeOffObject 被拆分后留下的对象
     * @param logicWriteOffNumber 留下的逻辑核销数量
     * @param splitValues 已分出部分的辅助字段数值
     */
    public static void setLogicWriteOffNumberNotAss(WriteOffObjectBase writeOffObject, BigDecimal logicWriteOffNumber,
            Map<String, BigDecimal> splitValues) {
        // The value is converted back to the stored sign with the same invert flag, so
        // getLogicWriteOffNumber afterwards returns logicWriteOffNumber.
        writeOffObject.setWriteOffNumber(writeOffObject.isInvert() ? logicWriteOffNumber.negate() : logicWriteOffNumber);
        Map<String, BigDecimal> values = writeOffObject.getWriteOffValues();
        for (Map.Entry<String, BigDecimal> value : values.entrySet()) {
            BigDecimal split = splitValues.get(value.getKey());
            // Fields with no split value stay as they are. Entries are changed through
            // Map.Entry.setValue on the map the object returns. Example: values {amount: 100} with
            // a split part of {amount: 33.33} leave 66.67.
            if (split != null) {
                value.setValue(value.getValue().subtract(split));
            }
        }
    }
}
