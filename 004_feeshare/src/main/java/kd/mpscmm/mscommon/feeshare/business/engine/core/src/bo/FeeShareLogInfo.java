package kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;

/**
 * 一个分摊类型在一次分摊中的执行日志，与核销共用执行日志（msmod_wf_nlog）
 */
public class FeeShareLogInfo extends WriteOffNLogInfo {
}
