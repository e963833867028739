/*
 * Wraps one auto-generate-bill row of a write-off type. The source and target aliases, push-down
 * rule, filter and delete flag are read straight from the row. The resolved source and target bill
 * types and the generate flag are mutable fields that WriteOffTypeConfig sets after construction.
 * Instances come only from build, which also keeps the owning type config.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;

/**
 * 核销类型-自动生成单据关系：源单据按下推规则自动生成目标单据
 */
public class BillBotpConfig extends AbstractObjMappingConfig {

    @Deprecated
    private WriteOffTypeConfig typeConfig;

    /**
     * The bill types and the generate flag are filled by WriteOffTypeConfig from the bill rows
     * whose aliases the relation names; they stay unset when no bill row has that alias.
     */
    private String srcBillType;

    private String targetBillType;

    private boolean needGenerate;

    /**
     * Only wraps the row and keeps the type config; the bill types stay null and needGenerate
     * stays false until the setters are called.
     */
    public static BillBotpConfig build(DynamicObject autoGenerateBillEntry, WriteOffTypeConfig typeConfig) {
        BillBotpConfig config = new BillBotpConfig(autoGenerateBillEntry);
        config.typeConfig = typeConfig;
        return config;
    }

    private BillBotpConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * 源单据在核销类型中的单据标识（核销单据别名）
     */
    public String getSrcBillAlias() {
        // The alias comes from CommonHelper.getWfBillKey applied to the bill row that srcbilltype
        // references.
        return CommonHelper.getWfBillKey(getObj().getDynamicObject("srcbilltype"));
    }

    /**
     * 目标单据在核销类型中的单据标识（核销单据别名）
     */
    public String getTargetBillAlias() {
        return CommonHelper.getWfBillKey(getObj().getDynamicObject("targetbilltype"));
    }

    /**
     * 下推规则
     */
    public String getBotpRule() {
        return getObj().getString("botprule");
    }

    /**
     * 生成单据的过滤条件
     */
    public String getFilterString() {
        return getObj().getString("filterstring");
    }

    /**
     * 反核销时是否删除生成的单据
     */
    public Boolean getDelete() {
        return getObj().getBoolean("isdelete");
    }

    /**
     * Returns the config passed to build; the backing field is marked deprecated.
     */
    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    /**
     * 生成的目标单据是否参与核销
     */
    public boolean isNeedGenerate() {
        return needGenerate;
    }

    public void setNeedGenerate(boolean needGenerate) {
        this.needGenerate = needGenerate;
    }
}
