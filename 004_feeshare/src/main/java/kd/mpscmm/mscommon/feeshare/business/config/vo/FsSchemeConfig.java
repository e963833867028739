/*
 * Wraps a scheme data object and reads its id, its name and the ids of its linked match rule and
 * share rule. The rule getters return null when the reference field is empty, so callers must
 * check before loading a rule.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;

/**
 * 分摊方案（msmod_scheme）：分摊类型的匹配规则与分摊规则
 */
public class FsSchemeConfig extends AbstractObjMappingConfig {

    public static FsSchemeConfig build(DynamicObject schemeObj) {
        return new FsSchemeConfig(schemeObj);
    }

    private FsSchemeConfig(DynamicObject obj) {
        super(obj);
    }

    public Long getId() {
        // The object id is cast to Long, so a primary key of another type throws
        // ClassCastException.
        return (Long) getObjId();
    }

    public String getName() {
        return getObj().getString("name");
    }

    /**
     * 匹配规则id，未设置时为null
     */
    public Long getMatchRuleId() {
        DynamicObject matchRule = getObj().getDynamicObject("matchrule");
        return matchRule == null ? null : (Long) matchRule.getPkValue();
    }

    /**
     * 分摊规则id，未设置时为null
     */
    public Long getShareRuleId() {
        DynamicObject shareRule = getObj().getDynamicObject("sharerule");
        return shareRule == null ? null : (Long) shareRule.getPkValue();
    }
}
