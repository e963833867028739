/*
 * Records the outcome of one final-consistency task in its entry row of t_msmod_unwflogentry on
 * the scm route. It sets the execution time and the status, and on failure also a shortened
 * exception text. A null task id changes nothing.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 反核销最终一致性服务更新执行日志（msmod_unwflog）中自己的任务分录
 */
public class UnWriteOffTaskHelper {

    /**
     * 任务成功；没有任务id（不是由反核销日志发出的调用）时不更新
     */
    public static void updateSuccessTaskInfo(Long taskId) {
        if (taskId == null) {
            return;
        }
        String sql = "update t_msmod_unwflogentry set ftaskexectime = ?, ftaskstatus = ? where fentryid = ?";
        Object[] param = {new Date(), UnWriteOffLog.TASK_STATUS_SUCCESS, taskId};
        // Runs with any caller transaction suspended, so the success stamp neither waits on that
        // transaction nor rolls back with it.
        try (TXHandle h = TX.notSupported()) {
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }

    /**
     * 任务失败，执行信息记异常类名与信息（截取250个字符）
     */
    public static void updateFailTaskInfo(Long taskId, Exception e) {
        if (taskId == null) {
            return;
        }
        String failInfo = CommonUtils.cutStr(e.getClass().getSimpleName() + ":" + e.getMessage(), 250);
        String sql = "update t_msmod_unwflogentry set ftaskexectime = ?, ftaskstatus = ?, ftaskexecinfo = ? where fentryid = ?";
        Object[] param = {new Date(), UnWriteOffLog.TASK_STATUS_FAIL, failInfo, taskId};
        // A new transaction commits the failure record on its own, so it is kept even when the
        // caller's transaction rolls back.
        try (TXHandle h = TX.requiresNew()) {
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }
}
