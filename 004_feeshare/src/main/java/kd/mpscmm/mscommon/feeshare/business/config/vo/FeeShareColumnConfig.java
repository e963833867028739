/*
 * Wraps one field subentry row of a fee-share bill row and builds its FsFieldInfo once, at build
 * time. The info takes the parent bill row's type number and id plus this row's value method. It
 * follows FsFieldInfo.build but reads the wf-prefixed columns, and it uses the bill row's id
 * rather than the column row's.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 分摊单据-分摊字段（wffieldsubentry 行）：分摊主字段（计算字段）及其取值方式
 */
public class FeeShareColumnConfig extends AbstractObjMappingConfig {

    private FsFieldInfo wfFieldInfo;

    /**
     * The row must sit in a bill row (writeoffbillentry) whose bill type is set.
     */
    public static FeeShareColumnConfig build(DynamicObject columnRow) {
        FeeShareColumnConfig config = new FeeShareColumnConfig(columnRow);
        // The parent is the bill row, so its type number and its pk go into the field info.
        DynamicObject billRow = (DynamicObject) columnRow.getParent();
        String billType = billRow.getDynamicObject("writeoffbilltype").getString("number");
        String valueMethod = columnRow.getString("valuemethod");
        String source;
        // Any value method other than A or B, null included, is read from the plug-in column.
        if (FsFieldInfo.VALUE_METHOD_FIELD.equals(valueMethod)) {
            source = columnRow.getString("wffieldkey");
        } else if (FsFieldInfo.VALUE_METHOD_FORMULA.equals(valueMethod)) {
            source = columnRow.getString("wfformula_tag");
        } else {
            source = columnRow.getString("wffieldplugin");
        }
        config.wfFieldInfo = new FsFieldInfo(billType, (Long) billRow.getPkValue(), valueMethod, source);
        return config;
    }

    private FeeShareColumnConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * 是否分摊计算字段（分摊主字段）
     */
    public boolean isWriteOffCalcField() {
        return getObj().getBoolean("iswfcalcfield");
    }

    /**
     * 取值方式：A 单据字段，B 公式，C 插件
     */
    public String getValueMethod() {
        return getObj().getString("valuemethod");
    }

    public FsFieldInfo getWfFieldInfo() {
        return wfFieldInfo;
    }

    /**
     * 分摊主字段取值插件
     */
    public IWriteOffMainFieldCalPlugin mainFieldCalClass() {
        // Creates the calculator on the first call, inside FsFieldInfo, and reuses it afterwards.
        return wfFieldInfo.getMainFieldCalClass();
    }
}
