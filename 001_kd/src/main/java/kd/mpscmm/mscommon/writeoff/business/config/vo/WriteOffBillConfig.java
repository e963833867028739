/*
 * Wraps one bill row of a write-off type and builds column configs from the row's wffieldsubentry
 * children. Instances come only from build, which constructs the object and then scans the
 * sub-entries, so the calculation column is set before any getter that depends on it runs. The
 * owning type config and the auto-generation relations are attached afterwards by
 * WriteOffTypeConfig through setters and the mutable list. The two condition text fields supply
 * the filter expressions.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 流程核销单据行配置
 **/
public class WriteOffBillConfig extends AbstractCondtionConfig {

    @Deprecated
    private WriteOffTypeConfig typeConfig;

    /**
     * Relations in which this bill is the source; WriteOffTypeConfig appends to this list in place
     * through its getter.
     */
    private List<BillBotpConfig> billBotpConfigs = new ArrayList<>(16);

    /**
     * Column flagged as the write-off calculation field. If several sub-entries are flagged, the
     * last one wins; if none is flagged, it stays null.
     */
    private WriteOffColumnConfig writeOffColumnConfig;

    private List<WriteOffColumnConfig> writeOffColumnConfigs = new ArrayList<>(16);

    public static WriteOffBillConfig build(DynamicObject writeOffBillObj) {
        WriteOffBillConfig writeOffBillConfig = new WriteOffBillConfig(writeOffBillObj);
        writeOffBillConfig.initWriteOffColumnInfo();
        return writeOffBillConfig;
    }

    private WriteOffBillConfig(DynamicObject obj) {
        super(obj);

    }

    /**
     * Each sub-entry becomes a column config and is added in row order. A flagged column also
     * replaces the calculation column.
     */
    private void initWriteOffColumnInfo() {
        DynamicObjectCollection subEntries = getObj().getDynamicObjectCollection("wffieldsubentry");
        for (DynamicObject writeOffColumnEntry : subEntries) {
            WriteOffColumnConfig writeOffColumnConfig = WriteOffColumnConfig.build(writeOffColumnEntry);
            if (writeOffColumnConfig.isWriteOffCalcField()) {
                this.writeOffColumnConfig = writeOffColumnConfig;
            }
            writeOffColumnConfigs.add(writeOffColumnConfig);
        }
    }

    /**
     * Requires a calculation column to have been found or set, because it is dereferenced without
     * a check.
     */
    public String getWfCalcFieldIdName() {
        return writeOffColumnConfig.getWfFieldInfo().getWfCalcFieldIdName();
    }

    /**
     * Goes through the getter, so a column set later through setWriteOffColumnConfig is used.
     */
    public String getMainFieldEntry() {
        return getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();
    }

    public Integer getSeq() {
        return getObj().getInt("seq");
    }

    @Override
    public String getBillType() {
        return getObj().getDynamicObject("writeoffbilltype").getString("number");
    }


    @Deprecated
    public String getBillTypeKey() {
        return getBillAlias();
    }

    @SdkDeprecated
    public String getBillAlias() {
        // WriteOffTypeConfig keys its lookup map by this value, so a duplicate alias within one
        // type replaces the earlier row in that map.
        DynamicObject wfBill = getObj().getDynamicObject("wfbillalias");
        return CommonHelper.getWfBillKey(wfBill);
    }

    public String getCondition() {
        return getObj().getString("filterconditiondesc_tag");
    }

    public String getCCondition() {
        return getObj().getString("cfilterconditiondesc_tag");
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public List<BillBotpConfig> getBillBotpConfigs() {
        return billBotpConfigs;
    }

    public void setBillBotpConfigs(List<BillBotpConfig> billBotpConfigs) {
        this.billBotpConfigs = billBotpConfigs;
    }

    public WriteOffColumnConfig getWriteOffColumnConfig() {
        return writeOffColumnConfig;
    }

    public void setWriteOffColumnConfig(WriteOffColumnConfig writeOffColumnConfig) {
        this.writeOffColumnConfig = writeOffColumnConfig;
    }

    public List<WriteOffColumnConfig> getWriteOffColumnConfigs() {
        return writeOffColumnConfigs;
    }

    public void setWriteOffColumnConfigs(List<WriteOffColumnConfig> writeOffColumnConfigs) {
        this.writeOffColumnConfigs = writeOffColumnConfigs;
    }

    @SdkDeprecated
    public Long getWfMappingId() {
        DynamicObject wfMapping = getObj().getDynamicObject("wfmapping");
        // Returns null instead of failing when no mapping is set; otherwise the primary key is
        // cast to Long.
        return wfMapping == null ? null : (Long) wfMapping.getPkValue();
    }

    @SdkDeprecated
    public String getWfMappingNumber() {
        DynamicObject wfMapping = getObj().getDynamicObject("wfmapping");
        return wfMapping == null ? null : wfMapping.getString("number");
    }

    public boolean isNeedGenerate() {
        return getObj().getBoolean("isautogenerate");
    }

    public boolean isNeedWriteOff() {
        return getObj().getBoolean("isinvolved");
    }

    public String getWholeFieldKey() {
        return getObj().getString("wholefieldkey");
    }

    @Override
    protected String[] getExpressions() {
        // Both condition texts are returned as this row's expressions, plain condition first.
        return new String[]{getCondition(), getCCondition()};
    }

    public String getBillName() {
        // Reads falias from the same referenced alias object that getBillAlias uses, and requires
        // that reference to be set.
        DynamicObject billObj = getObj().getDynamicObject("wfbillalias");
        return billObj.getString("falias");
    }
}
