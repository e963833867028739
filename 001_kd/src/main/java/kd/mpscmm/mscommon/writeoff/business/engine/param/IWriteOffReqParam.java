package kd.mpscmm.mscommon.writeoff.business.engine.param;

/**
 * 核销请求参数：流程核销、手工核销等入口传给核销引擎的参数
 */
public interface IWriteOffReqParam {
}
