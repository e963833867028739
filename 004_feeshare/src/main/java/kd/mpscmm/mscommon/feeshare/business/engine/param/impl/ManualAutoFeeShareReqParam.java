/*
 * Manual-auto request: a manual request type whose only state is the scheme id it passes up.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.param.impl;

/**
 * 手工自动分摊：手工选定方案后按方案自动匹配分摊
 */
public class ManualAutoFeeShareReqParam extends ManualFeeShareReqParam {

    public ManualAutoFeeShareReqParam(Long schemeId) {
        super(schemeId);
    }
}
