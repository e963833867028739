package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffNLogConsts;

/**
 * 一个核销类型在一次核销中的执行日志（msmod_wf_nlog）
 */
public class WriteOffNLogInfo {

    /**
     * 异常类型，取值见 {@link WriteOffNLogConsts} 的 ERROR_* 常量；null表示尚未记录
     */
    private String errorType;

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }
}
