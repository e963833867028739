/*
 * Wraps a match-rule object, created only through build, whose write-off type is read from its
 * writeofftype field by the inherited getWriteOffTypeId.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销匹配规则
 */
public class MatchRuleConfig extends AbstractObjToWFTypeConfig {

    public static MatchRuleConfig build(DynamicObject matchRuleObj) {
        return new MatchRuleConfig(matchRuleObj);
    }

    private MatchRuleConfig(DynamicObject obj) {
        super(obj);
    }

    @Override
    protected String writeOffTypeKey() {
        return "writeofftype";
    }
}
