package kd.mpscmm.mscommon.feeshare.business.engine.param;

/**
 * 费用分摊请求参数：流程分摊、手工分摊、手工自动分摊
 */
public interface IFeeShareReqParam {
}
