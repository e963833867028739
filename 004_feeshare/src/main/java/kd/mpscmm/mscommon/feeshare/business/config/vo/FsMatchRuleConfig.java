/*
 * Builds a match rule config from a rule data object by wrapping each row of a named entry
 * collection as a relation config, kept in row order. The one-argument build reads
 * "matchrelationentry"; share rules pass "entryentity", so each share standard row becomes one
 * relation.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;

/**
 * 分摊匹配规则：一组匹配关系，每个关系按匹配条件由源单据匹配目标单据。
 * 分摊方案的匹配规则（msmod_matchrule，关系在 matchrelationentry）由费用单匹配被分摊单据；
 * 分摊规则（msmod_sharerule）的每个分摊标准行也是一个关系，由分子单据匹配分母单据
 */
public class FsMatchRuleConfig extends AbstractObjMappingConfig {

    /**
     * Filled only by build; getRelationConfigs hands out this live list, so anything added through
     * it changes this config.
     */
    private final List<FsMatchRelationConfig> relationConfigs = new ArrayList<>(4);

    public static FsMatchRuleConfig build(DynamicObject matchRuleObj) {
        return build(matchRuleObj, "matchrelationentry");
    }

    /**
     * @param ruleObj 规则，单据头上有所属的分摊类型（writeofftype）
     * @param relationEntry 匹配关系所在的分录
     */
    public static FsMatchRuleConfig build(DynamicObject ruleObj, String relationEntry) {
        FsMatchRuleConfig config = new FsMatchRuleConfig(ruleObj);
        for (DynamicObject relationRow : ruleObj.getDynamicObjectCollection(relationEntry)) {
            config.relationConfigs.add(FsMatchRelationConfig.build(config, relationRow));
        }
        return config;
    }

    private FsMatchRuleConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * 全部匹配关系，按行顺序
     */
    public List<FsMatchRelationConfig> getRelationConfigs() {
        return relationConfigs;
    }
}
