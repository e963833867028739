/*
 * Holds one unsaved msmod_unwflog data object along with the one-letter status codes for the log
 * and its tasks.
 */
package kd.mpscmm.mscommon.writeoff.common.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 一次反核销的执行日志（msmod_unwflog）：单据头记操作与源单，entryentity 记最终一致性任务，entryentity1 记核销记录的匹配条件。
 * 由 {@link kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper} 填写和保存。
 */
public class UnWriteOffLog {

    /**
     * 状态：成功
     */
    public static final String STATUS_SUCCESS = "S";
    /**
     * 状态：失败
     */
    public static final String STATUS_FAIL = "F";
    /**
     * 状态：没有匹配到核销记录
     */
    public static final String STATUS_NOT_MATCH = "N";

    /**
     * 任务状态：已发送
     */
    public static final String TASK_STATUS_ALREADY = "A";
    /**
     * 任务状态：成功
     */
    public static final String TASK_STATUS_SUCCESS = "S";
    /**
     * 任务状态：失败
     */
    public static final String TASK_STATUS_FAIL = "F";

    /**
     * Each instance creates a new, unsaved object. Success uses S and failure uses F in both
     * status sets.
     */
    private final DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("msmod_unwflog");

    public DynamicObject getLogObj() {
        return logObj;
    }
}
