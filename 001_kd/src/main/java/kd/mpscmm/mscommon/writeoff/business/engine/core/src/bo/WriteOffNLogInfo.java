/*
 * Accumulates the state of one execution log. The setters record sequence, type, mode, operation,
 * source bills and error, addTaskEntry appends task rows, and preSave turns it all into a new
 * msmod_wf_nlog data object with one entry row per task. The log id and each task id come from
 * DB.genLongId when the object or task is created, so ids returned by addTaskEntry can be passed
 * on before anything is saved. preSave does not touch the saved flag, so calling it twice builds
 * two objects with the same id.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffNLogConsts;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 一个核销类型在一次核销中的执行日志（msmod_wf_nlog）
 */
public class WriteOffNLogInfo {

    /**
     * 普通文本字段的长度，超长的内容完整保存在对应的 _tag 字段
     */
    private static final int TEXT_SIZE = 250;

    /**
     * 异常类型，取值见 {@link WriteOffNLogConsts} 的 ERROR_* 常量；null表示尚未记录
     */
    private String errorType;

    /**
     * This is free text, either built by setErrorMessage or set directly. preSave stores it only
     * through CommonUtils.cutStr with TEXT_SIZE and has no tag field for the full text, unlike
     * bill numbers, bill ids and request parameters.
     */
    private String errorMessage;

    private String wfSeq;

    private Long wfTypeId;

    private String wfMode;

    private String operate;

    private String srcBillEntity;

    /**
     * setSrcBillInfo replaces this list with a copy. The initial empty list makes preSave write an
     * empty string for bill ids, and the same holds for bill numbers, when no source bills were
     * set.
     */
    private List<Object> srcBillIds = new ArrayList<>(16);

    private List<String> srcBillNos = new ArrayList<>(16);

    /**
     * 最终一致性任务，与日志分录一一对应
     */
    private List<TaskEntry> taskEntries = new ArrayList<>(8);

    /**
     * 是否已保存
     */
    private boolean saved = false;

    /**
     * 日志主键，构建时生成
     */
    private final long id = DB.genLongId("t_msmod_wfnlog");

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    /**
     * 记录异常：异常类名与信息
     */
    public void setErrorMessage(Exception e) {
        // getMessage may return null, which gives text such as "IllegalStateException:null".
        this.errorMessage = e.getClass().getSimpleName() + ":" + e.getMessage();
    }

    public void setErrorMessageStr(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setWfSeq(String wfSeq) {
        this.wfSeq = wfSeq;
    }

    public void setWfTypeId(Long wfTypeId) {
        this.wfTypeId = wfTypeId;
    }

    /**
     * 核销方式：F 流程、M 手工、A 自动手工
     */
    public void setWfMode(String wfMode) {
        this.wfMode = wfMode;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    /**
     * 触发核销的源单：单据标识、单据id、单据编号
     */
    public void setSrcBillInfo(String srcBillEntity, Collection<?> billIds, Collection<String> billNos) {
        this.srcBillEntity = srcBillEntity;
        // Both collections are copied into new lists, so later changes to the caller's collections
        // do not reach the log; the arguments must not be null.
        this.srcBillIds = new ArrayList<>(billIds);
        this.srcBillNos = new ArrayList<>(billNos);
    }

    /**
     * 添加一条最终一致性任务，状态为已发送
     *
     * @param taskName 任务名称
     * @param taskClass 服务名称
     * @param branchCode 子场景编码
     * @param businessInfo 业务标识
     * @param reqParam 请求参数（JSON），不记录参数时为null
     * @return 任务（日志分录）id
     */
    public long addTaskEntry(String taskName, String taskClass, String branchCode, String businessInfo, String reqParam) {
        // The entry id is generated now, so the caller can use it right away, and it is the same
        // id that preSave later writes on the entry row.
        TaskEntry task = new TaskEntry(DB.genLongId("t_msmod_wfnlogentry"), taskName, taskClass, branchCode, businessInfo, reqParam);
        taskEntries.add(task);
        return task.id;
    }

    /**
     * 事务回滚时已发送的任务不会执行：全部标记为待发送
     */
    public void markTaskNotSend() {
        for (TaskEntry task : taskEntries) {
            // Only tasks still marked as sent are reset; tasks in any other status keep it.
            if (WriteOffNLogConsts.E_TASK_STATUS_ALREADY.equals(task.status)) {
                task.status = WriteOffNLogConsts.E_TASK_STATUS_UNSEND;
            }
        }
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved() {
        this.saved = true;
    }

    /**
     * 构建待保存的日志数据：状态由异常类型得出（N 成功，未记录为等待，其余失败）
     */
    public DynamicObject preSave() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("msmod_wf_nlog");
        log.set("id", id);
        log.set(WriteOffNLogConsts.WF_SEQ, wfSeq);
        log.set(WriteOffNLogConsts.SRC_BILL_ENTITY, srcBillEntity);
        String billNos = String.join(",", srcBillNos);
        log.set(WriteOffNLogConsts.SRC_BILL_NO, CommonUtils.cutStr(billNos, TEXT_SIZE));
        log.set(WriteOffNLogConsts.SRC_BILL_NO_TAG, billNos);
        String billIds = srcBillIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        log.set(WriteOffNLogConsts.SRC_BILL_ID, CommonUtils.cutStr(billIds, TEXT_SIZE));
        log.set(WriteOffNLogConsts.SRC_BILL_ID_TAG, billIds);
        log.set(WriteOffNLogConsts.OPERATE, operate);
        // The type reference is left unset when no type id was given; otherwise it is loaded from
        // cache by that id.
        if (wfTypeId != null) {
            log.set(WriteOffNLogConsts.WF_TYPE, BusinessDataServiceHelper.loadSingleFromCache(wfTypeId, "msmod_writeofftype"));
        }
        log.set(WriteOffNLogConsts.WF_MODE, wfMode);
        log.set(WriteOffNLogConsts.ERROR_TYPE, errorType);
        String status;
        // Success is tested first. ERROR_SUCCESS.equals(null) is false, so a null errorType falls
        // through to the wait status, and any other non-null value, including one not among the
        // constants, yields fail.
        if (WriteOffNLogConsts.ERROR_SUCCESS.equals(errorType)) {
            status = WriteOffNLogConsts.STATUS_SUCCESS;
        } else if (errorType == null) {
            status = WriteOffNLogConsts.STATUS_WAIT;
        } else {
            status = WriteOffNLogConsts.STATUS_FAIL;
        }
        log.set(WriteOffNLogConsts.STATUS, status);
        log.set(WriteOffNLogConsts.EXECUTE_INFO, errorMessage == null ? null : CommonUtils.cutStr(errorMessage, TEXT_SIZE));
        // The creator and create date are taken when preSave runs, from the current request
        // context and the clock, not when this log object was built.
        log.set(WriteOffNLogConsts.CREATER, BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user"));
        log.set(WriteOffNLogConsts.CREATE_DATE, new Date());
        DynamicObjectCollection entries = log.getDynamicObjectCollection(WriteOffNLogConsts.ENTRY_DT);
        // Entries follow the order of the addTaskEntry calls and reuse the ids handed out there.
        for (TaskEntry task : taskEntries) {
            DynamicObject entry = entries.addNew();
            entry.set("id", task.id);
            entry.set(WriteOffNLogConsts.E_TASK_NAME, task.name);
            entry.set("service", task.service);
            entry.set("subscene", task.subScene);
            entry.set("bizkey", task.businessInfo);
            entry.set(WriteOffNLogConsts.E_TASK_STATUS, task.status);
            // The request text is stored twice, cut in the normal field and in full in the tag
            // field; a null request leaves both fields null.
            entry.set(WriteOffNLogConsts.E_TASK_REQ_INFO, task.reqParam == null ? null : CommonUtils.cutStr(task.reqParam, TEXT_SIZE));
            entry.set(WriteOffNLogConsts.E_TASK_REQ_INFO_TAG, task.reqParam);
        }
        return log;
    }

    /**
     * 一条最终一致性任务
     */
    private static class TaskEntry {
        private final long id;
        private final String name;
        private final String service;
        private final String subScene;
        private final String businessInfo;
        private final String reqParam;
        /**
         * Every task starts as already sent, and markTaskNotSend is the only code here that
         * changes it.
         */
        private String status = WriteOffNLogConsts.E_TASK_STATUS_ALREADY;

        TaskEntry(long id, String name, String service, String subScene, String businessInfo, String reqParam) {
            this.id = id;
            this.name = name;
            this.service = service;
            this.subScene = subScene;
            this.businessInfo = businessInfo;
            this.reqParam = reqParam;
        }
    }
}
