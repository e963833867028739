/*
 * Request parameters for manual automatic write-off; apart from calling the base constructor, it
 * only sets the scheme context mode to "3".
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.Date;
import java.util.Map;

/**
 * 手工自动核销（手工选定方案后由引擎自动匹配）的请求参数
 */
public class ManualAutoWfReqParam extends AbstractManualReqParam {

    public ManualAutoWfReqParam(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, Map<String, Object> params) {
        super(wfTypeId, schemaMap, wfDate, params);
        // 手工自动核销模式（KdtxWriteOffService、税务核销策略按"3"区分）
        getSchemeContextConfig().setWfMode("3");
    }
}
