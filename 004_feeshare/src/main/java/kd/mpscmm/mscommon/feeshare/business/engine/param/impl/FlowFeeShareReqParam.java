package kd.mpscmm.mscommon.feeshare.business.engine.param.impl;

import kd.mpscmm.mscommon.feeshare.business.engine.param.IFeeShareReqParam;

/**
 * 流程分摊：单据执行分摊方案集登记的操作时触发
 */
public class FlowFeeShareReqParam implements IFeeShareReqParam {
}
