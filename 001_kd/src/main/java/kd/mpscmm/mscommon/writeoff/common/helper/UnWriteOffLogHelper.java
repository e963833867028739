/*
 * Fills one UnWriteOffLog's data object during an unwrite-off run and saves it. The other methods
 * set the head, the source bills, one match row per record entity and one task row per dispatched
 * service, and finishLog sets the final status. addTaskEntry saves at once so that its task row is
 * in the database. saveLog first reads back each saved task's status, execution time and execution
 * info, so values written straight to the database are not overwritten.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 反核销执行日志的填写与保存
 */
public class UnWriteOffLogHelper {

    /**
     * Length limit passed to CommonUtils.cutStr for every long text column.
     */
    private static final int TEXT_SIZE = 2000;

    /**
     * 日志头：反核销序号、操作、方式（F 流程），创建人、创建时间
     */
    public static void fillHeadLog(UnWriteOffLog unWriteOffLog, String seq, String operate, String wfMode) {
        DynamicObject logObj = unWriteOffLog.getLogObj();
        logObj.set("wfseq", seq);
        logObj.set("operate", operate);
        logObj.set("wfmode", wfMode);
        // The creator is the current user id, which is 0 when no user has been set.
        logObj.set("creater", RequestContext.get().getCurrUserId());
        logObj.set("createdate", new Date());
    }

    /**
     * 源单信息：单据标识，单据编号与主键（逗号分隔）
     *
     * @param billNoKey 单据编号字段
     */
    public static void addSrcBillInfo(UnWriteOffLog unWriteOffLog, DynamicObject[] bills, String billNoKey) {
        // bills must hold at least one element: bills[0] supplies the entity name, and an empty
        // array throws ArrayIndexOutOfBoundsException.
        List<String> billNos = new ArrayList<>(bills.length);
        List<String> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billNos.add(bill.getString(billNoKey));
            billIds.add(String.valueOf(bill.getPkValue()));
        }
        DynamicObject logObj = unWriteOffLog.getLogObj();
        // A mixed array is logged under the first bill's entity only.
        logObj.set("srcbillentity", bills[0].getDataEntityType().getName());
        // Numbers and ids are joined in the same order, e.g. bills A1 (id 11) and A2 (id 12) give
        // "A1,A2" and "11,12", then cut to length.
        logObj.set("srcbillno", CommonUtils.cutStr(String.join(",", billNos), TEXT_SIZE));
        logObj.set("srcbillid", CommonUtils.cutStr(String.join(",", billIds), TEXT_SIZE));
    }

    /**
     * 记录单的匹配条件及是否匹配到核销记录
     */
    public static void addMatchCondition(UnWriteOffLog unWriteOffLog, String recordEntity, String filter, boolean isMatch) {
        DynamicObjectCollection matchRows = unWriteOffLog.getLogObj().getDynamicObjectCollection("entryentity1");
        // Each call adds a new row; two calls for one entity give two rows.
        DynamicObject matchRow = matchRows.addNew();
        matchRow.set("matchentity", recordEntity);
        matchRow.set("matchfilter", CommonUtils.cutStr(filter, TEXT_SIZE));
        matchRow.set("ismatch", isMatch);
    }

    /**
     * 添加一个最终一致性任务（状态：已发送），并立即保存日志，使服务执行时能更新该任务
     *
     * @return 任务分录id
     */
    public static Long addTaskEntry(UnWriteOffLog unWriteOffLog, String taskName, String subScene, String service,
                                    String bizKey, BackWfParam param) {
        DynamicObjectCollection taskRows = unWriteOffLog.getLogObj().getDynamicObjectCollection("entryentity");
        DynamicObject taskRow = taskRows.addNew();
        // The id is generated before saving, so it can be returned at once and matched later
        // against the row read back from the database.
        Long taskId = DB.genLongId("t_msmod_unwflogentry");
        taskRow.set("id", taskId);
        taskRow.set("taskname", taskName);
        taskRow.set("subscene", subScene);
        taskRow.set("service", service);
        taskRow.set("bizkey", bizKey);
        // The status starts as already sent, and saveLog later takes the stored status over this
        // one.
        taskRow.set("taskstatus", UnWriteOffLog.TASK_STATUS_ALREADY);
        // The full parameter is stored as JSON text and, unlike the other texts, is not cut.
        taskRow.set("reqinfo_tag", JSON.toJSONString(param));
        // This save writes the new row to the database before the method returns its id.
        saveLog(unWriteOffLog);
        return taskId;
    }

    /**
     * 反核销结束：出错为失败（记录异常信息），否则有匹配到核销记录为成功、都未匹配为未匹配
     */
    public static void finishLog(UnWriteOffLog unWriteOffLog, Exception e) {
        DynamicObject logObj = unWriteOffLog.getLogObj();
        // A failure wins: the status becomes fail, with class name and message such as
        // "IllegalStateException:bad state", and the match rows are not read.
        if (e != null) {
            logObj.set("status", UnWriteOffLog.STATUS_FAIL);
            logObj.set("executeinfo", CommonUtils.cutStr(e.getClass().getSimpleName() + ":" + e.getMessage(), TEXT_SIZE));
            return;
        }
        boolean isMatch = false;
        for (DynamicObject matchRow : logObj.getDynamicObjectCollection("entryentity1")) {
            // A single matched row makes the run a success; no match rows at all gives
            // not-matched.
            isMatch = isMatch || matchRow.getBoolean("ismatch");
        }
        logObj.set("status", isMatch ? UnWriteOffLog.STATUS_SUCCESS : UnWriteOffLog.STATUS_NOT_MATCH);
    }

    /**
     * 保存日志。已保存的任务的状态、执行时间、执行信息由服务直接更新到数据库，保存前先取回，不被内存中的值覆盖。
     */
    public static void saveLog(UnWriteOffLog unWriteOffLog) {
        DynamicObject logObj = unWriteOffLog.getLogObj();
        // Only a log already in the database can have stored task values; a new log skips the
        // query.
        if (logObj.getDataEntityState().getFromDatabase()) {
            DynamicObjectCollection savedTasks = QueryServiceHelper.query("msmod_unwflog",
                    "entryentity.id as taskid, entryentity.taskstatus as taskstatus, entryentity.taskexectime as taskexectime, "
                            + "entryentity.taskexeucteinfo as taskexeucteinfo",
                    new QFilter("id", "=", logObj.getPkValue()).toArray());
            Map<Object, DynamicObject> savedTaskMap = new HashMap<>(16);
            for (DynamicObject savedTask : savedTasks) {
                // Read-back rows are keyed by task id, the same value as each in-memory row's
                // primary key.
                savedTaskMap.put(savedTask.get("taskid"), savedTask);
            }
            for (DynamicObject taskRow : logObj.getDynamicObjectCollection("entryentity")) {
                DynamicObject savedTask = savedTaskMap.get(taskRow.getPkValue());
                // Tasks added since the last save have no stored row and keep their in-memory
                // values.
                if (savedTask != null) {
                    taskRow.set("taskstatus", savedTask.get("taskstatus"));
                    taskRow.set("taskexectime", savedTask.get("taskexectime"));
                    taskRow.set("taskexeucteinfo", savedTask.get("taskexeucteinfo"));
                }
            }
        }
        // TX.notSupported runs the save outside any surrounding transaction, so a rollback of that
        // transaction does not undo the log.
        try (TXHandle h = TX.notSupported()) {
            SaveServiceHelper.save(new DynamicObject[]{logObj});
        }
    }
}
