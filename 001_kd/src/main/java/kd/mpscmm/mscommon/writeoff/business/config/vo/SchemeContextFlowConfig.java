/*
 * Adapts one flow write-off scheme row, held as a DynamicObject by the base class, to the
 * SchemeContextConfig interface. Each scheme flag and the sort number are read from the row's
 * fields on every call. The write-off mode is fixed to the flow constant. Only the deprecated
 * last-whole execution marker is kept in memory instead of in the row.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 流程核销实现核销包含配置信息
 **/
public class SchemeContextFlowConfig extends AbstractObjMappingConfig implements SchemeContextConfig {

    public SchemeContextFlowConfig(DynamicObject obj) {
        super(obj);
    }

    @Override
    public String getWfMode() {
        return CommonConst.WF_MODE_FLOW;
    }

    /**
     * 参与核销单据排序号
     */
    @Override
    public int getSort() {
        return getObj().getInt("seq");
    }

    /**
     * 是否全额核销
     */
    @Override
    public boolean isWhole() {
        return getObj().getBoolean("sub_whole");
    }

    /**
     * 核销方案是否单边核销
     */
    @Override
    public boolean isSingle() {
        return getObj().getBoolean("sub_unilateral");
    }

    /**
     * 核销是否先核同币种
     */
    @Override
    public boolean isEqualsFirst() {
        return getObj().getBoolean("sub_equalsfirst");
    }

    /**
     * 是否仅核销同币种
     */
    @Override
    public boolean isOnlyEquals() {
        return getObj().getBoolean("sub_onlyequals");
    }

    /**
     * 核销方案单据ID
     */
    @Override
    public long getSchemeId() {
        // Requires sub_wf_scheme to be set, since the referenced object is dereferenced directly;
        // its primary key is cast to long.
        return (long) getObj().getDynamicObject("sub_wf_scheme").getPkValue();
    }

    /**
     * 是否最后全额核销
     */
    @Override
    public boolean isLastWhole() {
        return getObj().getBoolean("sub_lastwhole");
    }

    @Deprecated
    boolean hasExecute;

    @Deprecated
    @Override
    public boolean hasExcuteLastWhole() {
        return hasExecute;
    }

    @Deprecated
    @Override
    public void setHasExcuteLastWhole(boolean hasExcuteLastWhole) {
        hasExecute = hasExcuteLastWhole;
    }
}
