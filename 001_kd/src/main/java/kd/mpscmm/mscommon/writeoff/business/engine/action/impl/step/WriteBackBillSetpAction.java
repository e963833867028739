package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.KdtxWriteOffService;
import kd.mpscmm.mscommon.writeoff.business.engine.core.listener.WfRollbackListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.listener.WfSnapListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

public class WriteBackBillSetpAction extends AbstractWriteOffStepAction {

    @Override
    protected boolean isSkipAction() {
        //只有核销的情况才调用此方案
        return !getExecuteContext().isWriteOff();
    }

    @Override
    protected void doAction() {
        // The log entry is found by the current type's id. Non-manual outcomes set its error type:
        // D with a strategy, B without one, C on over-limit and N on success.
        WriteOffNLogInfo logInfo = getWFExecuteContext().getWriteOffLogByTypeId(getExecuteContext().getTypeConfig().getId());
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();

        // 回写单据
		WFRecordManager recordManager = writeOffTypeContext.getRecordManager();
		// Without records there is nothing to write back. Manual mode always throws, and automatic
		// mode only notes the reason on the log and returns normally.
		if(recordManager.isEmpty()){
            if (writeOffTypeContext.isManualWriteOff()) {
                //未生成核销记录且为手动核销模式报错
                manualHandleNoneRecord();
            } else {
                Map<String, Object> custParams = writeOffTypeContext.getCustParams();
                if (custParams.get(CommonConst.EXECUTE_STRATEGY) != null) {
                    //执行策略
                    logInfo.setErrorType("D");
                    StringBuilder errorMsg = new StringBuilder();
                    //是否已有执行策略名称
                    Set<String> strategyNames = (Set<String>) custParams.get(CommonConst.EXECUTE_STRATEGY_NAME);
                    if (strategyNames != null && !strategyNames.isEmpty()) {
                        errorMsg.append(strategyNames);
                    }
                    errorMsg.append(EngineLang.noneRecordGenerate());
                    logInfo.setErrorMessageStr(errorMsg.toString());
                } else {
                    //无执行策略
                    logInfo.setErrorType("B");
                }

            }
            return;
        }
        handleRecordSave(logInfo, writeOffTypeContext);
    }

    /**
     * All saves, checks and service calls run under one TX.requiresNew handle. Any exception marks
     * that handle for rollback before it is rethrown.
     */
    private void handleRecordSave(WriteOffNLogInfo logInfo, WriteOffTypeContext writeOffTypeContext) {
        try (TXHandle tx = TX.requiresNew()) {
            try { // NOSONAR
                //生成快照
                WFSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();
                // The snapshot listener is registered on this transaction before the snapshots are
                // saved.
                TX.addCommitListener(new WfSnapListener(snapshotContext));
                snapshotContext.saveWfSnapShoot();
                //校验是否超额
                List<WriteOffOverCheckResult> checkResults = Collections.emptyList();
                // The over-limit check runs inside its own Algo context, which closes as soon as
                // checkPass returns.
                try (AlgoContext forCheck = Algo.newContext()) {
                    checkResults = snapshotContext.checkPass();
                }
                // Any over-limit result sets type C and deletes the snapshots just saved. It then
                // throws, so the catch below marks rollback.
                if (!checkResults.isEmpty()) {
                    logInfo.setErrorType("C");
                    snapshotContext.deleteSnapShoots();
                    throw new KDBizException(ResManager.loadKDString("核销反写超额校验失败：{0}", "WfSnapShootHolder_3", "mpscmm-mscommon-writeoff", checkResults.toString()));
                }
                // 分布式事务处理
                try (TraceSpan $ = Tracer.create("WriteOff-callKDTXService", "callKDTXService")) {
                    callKDTXService();
                }
                //状态标记成功
                logInfo.setErrorType("N");
                // The log is saved with type N only after every service call has returned without
                // an exception.
                WriteOffLogHelper.saveLogs(Collections.singletonList(logInfo));
            } catch (Exception ex) {
                // The original exception is rethrown after the rollback mark and the task flag, so
                // callers see the real cause; the stack trace is logged at info level.
                tx.markRollback();
                logInfo.markTaskNotSend();
                log.info(ExceptionUtils.getExceptionStackTraceMessage(ex));
                throw ex;
            }
        }
    }

    /**
     * Runs the distributed write-off in a fixed sequence. It links record relations using the
     * execution's sequence map, collects business keys and saves the records. It then registers
     * the records with the service, merges platform and plugin write-back SQL and applies it with
     * the snapshot ids. Finally it runs the business plugins and generates downstream bills.
     */
    private void callKDTXService() {
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();
        WriteOffExecuteContext wfExecuteContext = getWFExecuteContext();
        WriteOffNLogInfo writeOffLog = writeOffTypeContext.getWriteOffLog();

        WFRecordManager recordManager = writeOffTypeContext.getRecordManager();
        WFSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();

        WriteOffTypeConfig typeConfig = writeOffTypeContext.getTypeConfig();

        List<DynamicObject> writeoffRecords = recordManager.getRecordObjs();

        boolean isManualWriteOff = writeOffTypeContext.isManualWriteOff();

        recordManager.updateRecordsRelation(typeConfig, wfExecuteContext.getSeqMap());

        Set<String> businessInfos = new HashSet<>(16);
        // 收集核销记录的业务标识
        for (DynamicObject wfRecord : writeoffRecords) {
            // Keys from all records are merged into one set, so a key shared by several records
            // appears once.
            businessInfos.addAll(CommonUtils.buildBusinessKeys(wfRecord, typeConfig));
        }

        SaveServiceHelper.save(writeoffRecords.toArray(new DynamicObject[writeoffRecords.size()]));
        //记录回写成功的单据
        Map<String, List<Object>> billSaveSuccess = new HashMap<>(16);

        KdtxWriteOffService service = new KdtxWriteOffService(businessInfos, typeConfig, isManualWriteOff, billSaveSuccess, wfExecuteContext);

        service.setWriteOffLog(writeOffLog);

        // 核销记录事务处理
        service.kdtxWriteOffRecord(typeConfig, writeoffRecords);

        // 合并平台回写和插件回写的SQL
        Map<String,Map<String, List<Object[]>>> writeBackSQLs = new HashMap<>(16);
        // MapUtils.add merges platform SQL and plugin SQL into one map, so a single write-back
        // call applies both.
        MapUtils.add(writeBackSQLs, recordManager.getGenerateWriteBackSql());

        WriteOffPluginProxy writeOffPluginProxy = getExecuteContext().getPluginFactory().createWriteOffPluginProxy(typeConfig);
        MapUtils.add(writeBackSQLs,writeOffPluginProxy.buildBackSql(recordManager.getRecordObjs()));
        // The write-back call takes records keyed by type id, and this step supplies only the
        // current type.
        Map<Long, List<DynamicObject>> writeoffRecordMap = new HashMap<>(4);
        writeoffRecordMap.put(typeConfig.getId(),writeoffRecords);

        service.kdtxBackWriteBill(writeBackSQLs, snapshotContext.getSnapShootIdMap(), writeoffRecordMap);

        List<Map<String, Object>> recordKdtxParams = recordManager.getRecordKdtxParams(isManualWriteOff);
        // 业务类插件处理
        service.kdtxWfPlugin(writeoffRecords, recordKdtxParams);
        //核销自动生成下游单
        Map<String, List<DynamicObject>> mergedAutoBill = writeOffTypeContext.getAutoBillContext().mergeAutoBill();
        //自动生成和核销回写下游分步进行，对生成的单据保留添加失败回滚的事务监听
        TX.addCommitListener(new WfRollbackListener(billSaveSuccess));
        service.autoGenerateBillService(mergedAutoBill);
    }

    /**
     * Picks the most specific error: no match under the chosen scheme, then the equal-quantity
     * rule, otherwise the generic no-record message. Every path throws.
     */
    private void manualHandleNoneRecord() {
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();
        WriteOffExecuteContext wfExecuteContext = getWFExecuteContext();
        // The request parameter is cast to the manual request type, which supplies the scheme id
        // and the equal-quantity flag.
        AbstractManualReqParam reqParam = (AbstractManualReqParam) wfExecuteContext.getReqParam();
        if (!writeOffTypeContext.isMatch()) {
            // 判断是否匹配
            SchemeConfig schemeConfigById = wfExecuteContext.getConfigManager()
                    .getSchemeConfigById(reqParam.getSchemeContextConfig().getSchemeId(), writeOffTypeContext.getTypeConfig().getId());
            throw new KDBizException(String.format(ResManager.loadKDString("当前核销方案“%s”下无匹配的数据，请重新选择核销方案或重新选择数据核销。", "ManualWfGroupExecutor_0", "mpscmm-mscommon-writeoff", new Object[0]), schemeConfigById.getName()));
        }
        // 如果设置了数量、金额相等校验，就进行报错
        if (reqParam.getSchemeContextConfig().isOnlyEquals()) {
            throw new KDBizException(
                    ResManager.loadKDString("数量/金额相等为是，主方单据分录的本次核销基本数量和辅方单据分录的本次核销基本数量必须相等才能核销，请重新选择数据核销。", "WriteOffBillDispatcher_1", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        throw new KDBizException(EngineLang.noneRecordGenerate());
    }

}
