/*
 * Describes how one write-off field gets its value for a bill: the bill type, the type's bill-row
 * id, the value method, and the source text for that method. The main-field calculation plugin is
 * built from these on first request and then cached. getWfCalcFieldIdName asks that plugin which
 * entry holds the main field and derives the id column to read from it.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.BillFieldWFMainFieldCal;
import kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.BillFormulaWFMainFieldCal;
import kd.mpscmm.mscommon.writeoff.common.util.WfPluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 核销字段的取值信息：取值来源、主字段所在行的ID字段、取值插件
 */
public class WfFieldInfo {

    private final String billType;

    /**
     * 核销类型-核销单据行ID
     */
    private final Long wfTypeBillEntryId;

    /**
     * Value method code: A means a field, B means a formula, and any other value, null included,
     * is treated as a plugin.
     */
    private final String valueMethod;

    /**
     * 取值来源：单据字段标识（A）、公式（B）或插件类名（C）
     */
    private final String writeOffFieldKey;

    /**
     * Null until the first getMainFieldCalClass call, then reused for later calls.
     */
    private IWriteOffMainFieldCalPlugin mainFieldCalClass;

    /**
     * Package-private; WriteOffColumnConfig.build creates instances through it.
     */
    WfFieldInfo(String billType, Long wfTypeBillEntryId, String valueMethod, String writeOffFieldKey) {
        this.billType = billType;
        this.wfTypeBillEntryId = wfTypeBillEntryId;
        this.valueMethod = valueMethod;
        this.writeOffFieldKey = writeOffFieldKey;
    }

    /**
     * 取值来源：单据字段标识、公式或插件类名，按取值方式
     */
    public String getWriteOffFieldKey() {
        return writeOffFieldKey;
    }

    /**
     * 主字段所在行的ID字段：单据头为 id，分录为 分录标识.id
     */
    public String getWfCalcFieldIdName() {
        // Creates the plugin if it does not exist yet, so this can throw the same KDBizException
        // as getMainFieldCalClass.
        String entry = getMainFieldCalClass().mainFieldEntry();
        // An entry equal to the bill type means the head, so the result is "id" rather than
        // "<bill>.id".
        if (StringUtils.isEmpty(entry) || billType.equals(entry)) {
            return "id";
        }
        return entry + ".id";
    }

    /**
     * The plugin is created on first use: a field or formula calculator for value methods A and B,
     * otherwise the plugin class configured on the row.
     */
    public IWriteOffMainFieldCalPlugin getMainFieldCalClass() {
        if (mainFieldCalClass == null) {
            if (WriteOffColumnConfig.VALUE_METHOD_FIELD.equals(valueMethod)) {
                mainFieldCalClass = new BillFieldWFMainFieldCal(billType, writeOffFieldKey, wfTypeBillEntryId);
            } else if (WriteOffColumnConfig.VALUE_METHOD_FORMULA.equals(valueMethod)) {
                mainFieldCalClass = new BillFormulaWFMainFieldCal(billType, writeOffFieldKey, wfTypeBillEntryId);
            } else {
                Object plugin = StringUtils.isEmpty(writeOffFieldKey) ? null : WfPluginFactory.newStrategy(writeOffFieldKey);
                // A blank class name and a class that does not implement
                // IWriteOffMainFieldCalPlugin both reach the throw, since instanceof is false for
                // null.
                if (!(plugin instanceof IWriteOffMainFieldCalPlugin)) {
                    throw new KDBizException(ResManager.loadKDString("核销单据取值方式为插件时，需要配置一个主字段插件。",
                            "WriteOffColumnConfig_0", "mpscmm-mscommon-writeoff", new Object[0]));
                }
                mainFieldCalClass = (IWriteOffMainFieldCalPlugin) plugin;
            }
        }
        return mainFieldCalClass;
    }
}
