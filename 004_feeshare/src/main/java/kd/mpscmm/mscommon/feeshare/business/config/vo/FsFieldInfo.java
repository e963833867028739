/*
 * Describes where a share value comes from: the bill, the configuration row id, the value method,
 * and the source (field key, formula or plug-in name). The calculator is created on the first
 * getMainFieldCalClass call and kept. getWfCalcFieldIdName also goes through that calculator to
 * learn which entry holds the field. Instances come from build or from FeeShareColumnConfig in
 * this package.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.mscommon.feeshare.business.engine.core.plugin.BillFieldWFMainFieldCal;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.BillFormulaWFMainFieldCal;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 分摊字段的取值信息：取值来源、字段所在行的ID字段、取值插件
 */
public class FsFieldInfo {

    /**
     * 取值方式：单据字段
     */
    static final String VALUE_METHOD_FIELD = "A";
    /**
     * 取值方式：公式；其他取值方式（C）为插件
     */
    static final String VALUE_METHOD_FORMULA = "B";

    private final String billType;

    /**
     * 取值配置行的ID（分摊类型单据行或分摊规则的分子、分母行）
     */
    private final Long wfTypeBillEntryId;

    private final String valueMethod;

    /**
     * 取值来源：单据字段标识（A）、公式（B）或插件类名（C）
     */
    private final String writeOffFieldKey;

    /**
     * Null until getMainFieldCalClass first runs, then kept for the life of the object.
     */
    private IWriteOffMainFieldCalPlugin mainFieldCalClass;

    FsFieldInfo(String billType, Long wfTypeBillEntryId, String valueMethod, String writeOffFieldKey) {
        this.billType = billType;
        this.wfTypeBillEntryId = wfTypeBillEntryId;
        this.valueMethod = valueMethod;
        this.writeOffFieldKey = writeOffFieldKey;
    }

    /**
     * 按取值配置行的字段建立：valuemethod，fieldkey（A）、formula_tag（B）或 fieldplugin（C）
     *
     * @param billType 取值的单据
     * @param valueRow 取值配置行
     */
    public static FsFieldInfo build(String billType, DynamicObject valueRow) {
        // Value methods other than A and B, null included, read the plug-in column.
        String valueMethod = valueRow.getString("valuemethod");
        String source;
        if (VALUE_METHOD_FIELD.equals(valueMethod)) {
            source = valueRow.getString("fieldkey");
        } else if (VALUE_METHOD_FORMULA.equals(valueMethod)) {
            source = valueRow.getString("formula_tag");
        } else {
            source = valueRow.getString("fieldplugin");
        }
        return new FsFieldInfo(billType, (Long) valueRow.getPkValue(), valueMethod, source);
    }

    /**
     * 取值来源：单据字段标识、公式或插件类名，按取值方式
     */
    public String getWriteOffFieldKey() {
        return writeOffFieldKey;
    }

    /**
     * 字段所在行的ID字段：单据头为 id，分录为 分录标识.id
     */
    public String getWfCalcFieldIdName() {
        // Creates the calculator if it does not exist yet. For example, on bill im_saloutbill,
        // entry billentry gives billentry.id. An empty entry, or one equal to im_saloutbill, gives
        // id.
        String entry = getMainFieldCalClass().mainFieldEntry();
        if (StringUtils.isEmpty(entry) || billType.equals(entry)) {
            return "id";
        }
        return entry + ".id";
    }

    /**
     * The calculator is created on first use: a field or formula calculator for value methods A
     * and B, otherwise the main field plug-in of that class name.
     */
    public IWriteOffMainFieldCalPlugin getMainFieldCalClass() {
        if (mainFieldCalClass == null) {
            if (VALUE_METHOD_FIELD.equals(valueMethod)) {
                mainFieldCalClass = new BillFieldWFMainFieldCal(billType, writeOffFieldKey, wfTypeBillEntryId);
            } else if (VALUE_METHOD_FORMULA.equals(valueMethod)) {
                mainFieldCalClass = new BillFormulaWFMainFieldCal(billType, writeOffFieldKey, wfTypeBillEntryId);
            } else {
                // String.valueOf passes the text "null" rather than null when the source is
                // missing.
                mainFieldCalClass = FsPluginExtFactory.getWfMainFiledPlugin(String.valueOf(writeOffFieldKey));
            }
        }
        return mainFieldCalClass;
    }
}
