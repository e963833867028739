/*
 * Fee-share subclass of the write-off bill-field calculator. The constructor passes the bill type,
 * field key and entry id straight to it.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.plugin;

/**
 * 取值方式为单据字段的分摊字段：字段值即单据字段值。分母匹配时按此类型直接取查询行的字段值
 */
public class BillFieldWFMainFieldCal extends kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.BillFieldWFMainFieldCal {

    public BillFieldWFMainFieldCal(String billType, String fieldKey, Long wfTypeBillEntryId) {
        super(billType, fieldKey, wfTypeBillEntryId);
    }
}
