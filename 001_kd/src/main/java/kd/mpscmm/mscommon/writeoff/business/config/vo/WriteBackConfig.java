/*
 * Wraps a write-back rule object, created only through build, whose write-off type is read from
 * its writeofftype field by getWriteOffTypeId.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销反写规则
 */
public class WriteBackConfig extends AbstractObjToWFTypeConfig {

    public static WriteBackConfig build(DynamicObject writeBackRuleObj) {
        return new WriteBackConfig(writeBackRuleObj);
    }

    private WriteBackConfig(DynamicObject obj) {
        super(obj);
    }

    @Override
    protected String writeOffTypeKey() {
        return "writeofftype";
    }
}
