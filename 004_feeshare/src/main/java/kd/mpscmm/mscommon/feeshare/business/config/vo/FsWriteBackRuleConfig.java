/*
 * Wraps one write-back formula row and exposes its fields as strings: the bill field written to,
 * the record field read, the value-taking type, the write-back type and the formula expression. It
 * reads the row as stored and does not interpret any of the codes.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;

/**
 * 分摊反写规则的一行反写值（msmod_rewriterule 的 rewtformulentity 行）：把记录字段或公式的值反写到单据字段
 */
public class FsWriteBackRuleConfig extends AbstractObjMappingConfig {

    public FsWriteBackRuleConfig(DynamicObject formulaRow) {
        super(formulaRow);
    }

    /**
     * 反写的单据字段，如 detailentry.e_sharedamt
     */
    public String getSourceColumn() {
        return getObj().getString("billfield");
    }

    /**
     * 取值的记录字段，如 entry.qty
     */
    public String getRecordColumn() {
        return getObj().getString("recordfield");
    }

    /**
     * 取值方式：0 记录字段，其他为公式
     */
    public String getAssignType() {
        // Returned as the raw string code, so comparisons must be against strings such as "0", not
        // against ints.
        return getObj().getString("selectval");
    }

    /**
     * 反写方式：0 累加，1 累减，2 覆盖
     */
    public String getWriteBackType() {
        return getObj().getString("writebacktype");
    }

    /**
     * 公式（条件JSON）
     */
    public String getExpression() {
        return getObj().getString("formula_tag");
    }
}
