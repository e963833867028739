/*
 * Wraps one share standard row, taking its first numerator sub-row, its first denominator sub-row
 * and the match relation built from the same row by the share rule. onSameBillAlias compares the
 * two alias ids. isPassCondition evaluates the row's condition JSON against a fee-share object to
 * decide whether this standard applies to it.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 分摊规则的一个分摊标准（entryentity 行）：适用的费用单条件、分子、分母，
 * 以及分子单据（srcbilltype）匹配分母单据（targetbilltype）的条件
 */
public class ShareRuleBillConfig extends AbstractObjMappingConfig {

    private final NumeratorConfig numerator;

    private final DenominatorConfig denominator;

    private final FsMatchRelationConfig denomMatchConfigs;

    /**
     * Called from ShareRuleConfig.build, which pairs each standard row with the relation built
     * from that same row.
     */
    ShareRuleBillConfig(DynamicObject standardRow, FsMatchRelationConfig denomMatchConfigs) {
        super(standardRow);
        DynamicObjectCollection numerators = standardRow.getDynamicObjectCollection("numeratorentry");
        // Only the first sub-row counts, so extra numerator or denominator rows are ignored, and
        // an empty entry leaves the field null.
        this.numerator = numerators.isEmpty() ? null : new NumeratorConfig(numerators.get(0));
        DynamicObjectCollection denominators = standardRow.getDynamicObjectCollection("denominatorentry");
        this.denominator = denominators.isEmpty() ? null : new DenominatorConfig(denominators.get(0));
        this.denomMatchConfigs = denomMatchConfigs;
    }

    public NumeratorConfig getNumerator() {
        return numerator;
    }

    /**
     * 分母，未配置分母时为null：按分子之和分摊
     */
    public DenominatorConfig getDenominator() {
        return denominator;
    }

    /**
     * 分子单据匹配分母单据的条件
     */
    public FsMatchRelationConfig getDenomMatchConfigs() {
        return denomMatchConfigs;
    }

    /**
     * 分母与分子取自同一单据别名：分母为被分摊对象自身的分母字段之和
     */
    public boolean onSameBillAlias() {
        // A missing numerator or denominator yields false rather than an exception.
        return denominator != null && numerator != null && denominator.getBillAliasId().equals(numerator.getBillAliasId());
    }

    /**
     * 费用单对象是否满足本标准的条件（filterconditiondesc_tag，条件JSON）；未配置条件时满足
     */
    boolean isPassCondition(FeeShareObjectBase mainObject) {
        String condition = getObj().getString("filterconditiondesc_tag");
        if (StringUtils.isBlank(condition)) {
            return true;
        }
        CRCondition crCondition = ConditionHelper.parseCondtion(condition);
        BOSExpression filterExpression = ConditionHelper.getExpressionFromCondtion(mainObject.getWFBillEntityName(), crCondition);
        // Two expressions are checked in turn: the one converted from the condition against the
        // object's bill entity, and the condition's own expression. A blank or null expression is
        // skipped, and the first one that fails rejects the object, so both must pass.
        for (String expression : new String[] {filterExpression == null ? null : filterExpression.getExpression(), crCondition.getExpression()}) {
            if (StringUtils.isNotBlank(expression)
                    && !ConditionHelper.checkHighCondition(expression, mainObject, mainObject.getWFBillEntityType())) {
                return false;
            }
        }
        return true;
    }
}
