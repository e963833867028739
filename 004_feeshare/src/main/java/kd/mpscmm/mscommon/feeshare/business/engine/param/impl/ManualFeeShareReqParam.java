/*
 * Manual request parameter that adds no state and passes the scheme id to its base.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.param.impl;

/**
 * 手工分摊
 */
public class ManualFeeShareReqParam extends AbstractManualReqParam {

    public ManualFeeShareReqParam(Long schemeId) {
        super(schemeId);
    }
}
