/*
 * Base request parameter for manual sharing. It stores the chosen scheme id once at construction
 * and never changes it; subclasses only pass the id up.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.param.impl;

import kd.mpscmm.mscommon.feeshare.business.engine.param.IFeeShareReqParam;

/**
 * 手工分摊请求参数：按选定的分摊方案分摊
 */
public abstract class AbstractManualReqParam implements IFeeShareReqParam {

    private final Long schemeId;

    protected AbstractManualReqParam(Long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * 选定的分摊方案id
     */
    public Long getSchemeId() {
        return schemeId;
    }
}
