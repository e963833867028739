/*
 * Wraps one write-off field row of a write-off bill. build picks the value source that matches the
 * row's value method and stores it, together with the parent bill's type and row id, in a
 * WfFieldInfo. That WfFieldInfo creates the main-field calculation plugin when it is first needed.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 核销单据-核销字段：核销主字段（计算字段）或辅助字段，及其取值方式
 */
public class WriteOffColumnConfig extends AbstractObjMappingConfig {

    /**
     * 取值方式：单据字段
     */
    static final String VALUE_METHOD_FIELD = "A";
    /**
     * 取值方式：公式；其他取值方式（C）为插件
     */
    static final String VALUE_METHOD_FORMULA = "B";

    private WfFieldInfo wfFieldInfo;

    /**
     * The row must sit in a bill row (writeoffbillentry) whose bill type is set: the field info is
     * resolved against that bill and that row's id.
     */
    public static WriteOffColumnConfig build(DynamicObject writeOffColumnEntry) {
        WriteOffColumnConfig config = new WriteOffColumnConfig(writeOffColumnEntry);
        DynamicObject billRow = (DynamicObject) writeOffColumnEntry.getParent();
        // The bill type number is read from the parent bill row, not from this field row.
        String billType = billRow.getDynamicObject("writeoffbilltype").getString("number");
        String valueMethod = writeOffColumnEntry.getString("valuemethod");
        String source;
        if (VALUE_METHOD_FIELD.equals(valueMethod)) {
            source = writeOffColumnEntry.getString("wffieldkey");
        } else if (VALUE_METHOD_FORMULA.equals(valueMethod)) {
            source = writeOffColumnEntry.getString("wfformula_tag");
        } else {
            source = writeOffColumnEntry.getString("wffieldplugin");
        }
        config.wfFieldInfo = new WfFieldInfo(billType, (Long) billRow.getPkValue(), valueMethod, source);
        return config;
    }

    private WriteOffColumnConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * 是否核销计算字段（核销主字段）
     */
    public boolean isWriteOffCalcField() {
        return getObj().getBoolean("iswfcalcfield");
    }

    public WfFieldInfo getWfFieldInfo() {
        return wfFieldInfo;
    }

    /**
     * 核销主字段取值插件
     */
    public IWriteOffMainFieldCalPlugin mainFieldCalClass() {
        // Can throw a KDBizException when the value method is a plugin and no valid plugin class
        // is configured.
        return wfFieldInfo.getMainFieldCalClass();
    }
}
