package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;

/**
 * 流程核销（单据操作触发）的请求参数
 */
public class FlowWriteOffReqParam implements IWriteOffReqParam {
}
