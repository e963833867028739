/*
 * Persists write-off log records and updates the status, execution time and message of single log
 * entries. saveLogs and saveLogsWithExeption turn each WriteOffNLogInfo not yet flagged as saved
 * into a DynamicObject and flag it, so later calls skip it. Entry updates are plain SQL on
 * t_msmod_wfnlogentry over the "scm" route, keyed by fentryid. Each runs either suspended from or
 * apart from the caller's transaction, except updateTaskLogWriteBack when given "scm".
 * isSuccessWriteBack reads back the statuses those updates set.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 负责日志的操作
 */
public class WriteOffLogHelper {

    public static void saveLogs(Collection<WriteOffNLogInfo> logs) {
        List<DynamicObject> logObjs = new ArrayList<>(16);
        for (WriteOffNLogInfo writeOffNLogInfo : logs) {
            // All records are flagged inside this loop, before the save runs; if the save then
            // throws, they stay flagged and later calls skip them.
            if (!writeOffNLogInfo.isSaved()){
                logObjs.add(writeOffNLogInfo.preSave());
                writeOffNLogInfo.setSaved();
            }
        }
        if (logObjs.isEmpty()) {
            return;
        }
        // TX.notSupported runs the save outside any transaction the caller holds, so it does not
        // roll back with that transaction.
        try(final TXHandle _h = TX.notSupported() ){
            SaveServiceHelper.save(logObjs.toArray(new DynamicObject[logObjs.size()]));
        }
    }

    /**
     * 保存异常到日志表
     */
    public static void saveLogsWithExeption(Collection<WriteOffNLogInfo> logs,Exception e) {
        List<DynamicObject> logObjs = new ArrayList<>(16);
        for (WriteOffNLogInfo writeOffNLogInfo : logs) {
            if (!writeOffNLogInfo.isSaved()){
                String errorType = writeOffNLogInfo.getErrorType();
                // A null error type becomes "D"; an error type already set is kept.
                writeOffNLogInfo.setErrorType(errorType == null ? "D" : errorType);
                writeOffNLogInfo.setErrorMessage(e);
                logObjs.add(writeOffNLogInfo.preSave());
                writeOffNLogInfo.setSaved();
            }
        }
        // TX.requiresNew commits in its own transaction, so the logs persist even if the caller
        // rolls back. There is no empty check here, so an empty array still reaches save.
        try(final TXHandle _h = TX.requiresNew() ){
            SaveServiceHelper.save(logObjs.toArray(new DynamicObject[logObjs.size()]));
        }
    }

    public static boolean isSuccessWriteBack(long taskId) {
        // True when the entry with this id has status "S" (set by updateTaskLogSuccess) or "W"
        // (set by updateTaskLogWriteBack).
        QFilter qf = new QFilter("entryentity.id","=",taskId)
                            .and("entryentity.taskstatus","in", Arrays.asList("S","W"));

        return QueryServiceHelper.exists("msmod_wf_nlog",qf.toArray());
    }


    public static void updateTaskLogSuccess(long logTaskId) {
        String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskstatus = 'S' where fentryid = ?";
        Object[] param={new Date() ,logTaskId};
        try(final TXHandle _h = TX.notSupported() ){
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }

    public static void updateTaskLogFail(long logTaskId,String failReason) {
        // The reason passes through CommonUtils.cutStr with a limit of 250 before it is stored.
        String failStr = CommonUtils.cutStr(failReason,250);
        String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskstatus = 'F' , ftaskexecinfo = ? where fentryid = ?";
        Object[] param={new Date() ,failStr,logTaskId};

        try(final TXHandle _h = TX.requiresNew() ){
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }


    public static void updateTaskLogFail(long logTaskId,Exception e) {
        // The stored text is "SimpleName:message", e.g. "IllegalStateException:no row"; a null
        // message gives "IllegalStateException:null".
        updateTaskLogFail(logTaskId,e.getClass().getSimpleName()+":"+e.getMessage());
    }

    public static void updateTaskLogWriteBack(long logTaskId,String dbRout) {
        String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskstatus = 'W' where fentryid = ?";
        Object[] param={new Date() ,logTaskId};

        // With "scm" the update joins whatever transaction is current. Any other value, null
        // included, runs it in a new transaction.
        if ("scm".equals(dbRout)) {
            DB.execute(new DBRoute("scm"), sql, param);
        }else {
            try(final TXHandle _h = TX.requiresNew() ){
                DB.execute(new DBRoute("scm"), sql, param);
            }
        }
    }


    public static void updateTaskLogFailInfo(long logTaskId,Exception e) {
        String failStr = CommonUtils.cutStr(e.getClass().getSimpleName()+":"+e.getMessage(),250);
        // Only the time and the info text change; the task status is left as it was.
        String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskexecinfo = ? where fentryid = ?";
        Object[] param={new Date() ,failStr,logTaskId};
        try(final TXHandle _h = TX.requiresNew() ){
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }


    @Deprecated
    public static String cutStr(String message, int size) {
        return CommonUtils.cutStr(message,size);
    }



}
