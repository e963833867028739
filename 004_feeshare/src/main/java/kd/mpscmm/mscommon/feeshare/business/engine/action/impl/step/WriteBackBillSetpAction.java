/*
 * Persists the results of a write-off once records exist for a type. It saves write-back snapshots
 * and runs the over-amount check on them. Only when the check returns no results does it call the
 * Kdtx service to update record status, write back source bills and run plugin logic. The snapshot
 * context, record manager and type config all come from the shared type context, so earlier steps
 * must have filled the record manager. With no records, flow fee-share runs only mark the type's
 * log, while manual runs always end in a business exception.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.action.impl.step;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareExecuteContext;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.action.AbstractFeeShareStepAction;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.FeeShareSnapshotContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx.KdtxFeeShareService;
import kd.mpscmm.mscommon.feeshare.business.engine.core.listener.FsSnapListener;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordManager;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy.FeeSharePluginProxy;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * <b><i>反写单据</i></b>。
 *
 */
public class WriteBackBillSetpAction extends AbstractFeeShareStepAction {
    @Override
    protected boolean isSkipAction() {
        // The step is skipped whenever the execute context does not flag a write-off.
        return !this.getExecuteContext().isWriteOff();
    }

    @Override
    protected void doAction() {
        FeeShareTypeContext writeOffTypeContext = this.getExecuteContext();
        FeeShareRecordManager recordManager = writeOffTypeContext.getRecordManager();
        // 无分摊记录时的处理
        if (recordManager.isEmpty()) {
            // A flow run marks the type's log with error type "B" and returns normally instead of
            // throwing.
            if (writeOffTypeContext.getExecuteContext().isFlowFeeShare()) {
                FeeShareLogInfo logInfo = this.getWFExecuteContext()
                    .getWriteOffLogByTypeId(this.getExecuteContext().getTypeConfig().getId());
                logInfo.setErrorType("B");
            } else {
                this.manualHandleNoneRecord();
            }
            return;
        }
        
        FeeShareSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();
        // The commit listener is registered only inside a transaction; outside one, no listener is
        // added.
        if (TX.inTX()) {
            TX.addCommitListener(new FsSnapListener(snapshotContext));
        }
        
        // Snapshots are saved before the check; if the check fails, the rows saved here are
        // deleted again.
        try (TraceSpan u = Tracer.create("WriteOff-SaveSnapshot", "saveWfSnapShoot")) {
            // 保存反写快照表数据
            snapshotContext.saveWfSnapShoot();
        }
        List<WriteOffOverCheckResult> checkResults= Collections.emptyList();
        // The check runs inside an Algo context that is closed as soon as checkPass returns.
        try (AlgoContext c = Algo.newContext();) {
            // 执行反写快照校验信息
            try (TraceSpan u = Tracer.create("WriteOff-checkPass", "checkPass")) {
                checkResults = snapshotContext.checkPass();
            }
        }
        // Any check result, even a single one, aborts the write-back.
        if (checkResults.isEmpty()) {
            try (TraceSpan u = Tracer.create("WriteOff-callKDTXService", "callKDTXService")) {
                this.callKDTXService();
            }
        } else {
            FeeShareLogInfo logInfo = this.getWFExecuteContext()
                    .getWriteOffLogByTypeId(this.getExecuteContext().getTypeConfig().getId());
            // On failure the log gets error type "C", the snapshots are removed, and the results'
            // text goes into the exception message.
            logInfo.setErrorType("C");
            // 删除反写快照表
            snapshotContext.deleteSnapShoots();
            throw new KDBizException(
                    ResManager.loadKDString("核销反写超额校验失败：{0}", "WfSnapShootHolder_3",
                            "mpscmm-mscommon-feeshare", checkResults.toString()));
        }
    }

    /**
     * Runs the Kdtx work in a fixed order: it updates snapshot status, then record status, then
     * writes back bills, and finally runs the write-off plugins. All four use the same record list
     * from the record manager.
     */
    private void callKDTXService() {
        FeeShareTypeContext writeOffTypeContext = this.getExecuteContext();
        FeeShareExecuteContext wfExecuteContext = this.getWFExecuteContext();
        FeeShareRecordManager recordManager = writeOffTypeContext.getRecordManager();
        List<DynamicObject> writeoffRecords = recordManager.getRecordObjs();
        FeeShareSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();
        FeeShareTypeConfig typeConfig = writeOffTypeContext.getTypeConfig();
        try (TraceSpan u = Tracer.create("WriteOff-WB-updateSnapShootStatus", "updateSnapShootStatus")) {
            snapshotContext.updateSnapShootStatus();
        }
        Set<String> businessInfos = new HashSet<>(16);
        // Keys from all records are merged into one set, so a source bill referenced by several
        // records appears once.
        for (DynamicObject wfRecord : writeoffRecords) {
            businessInfos.addAll(buildBusinessKeys(wfRecord, typeConfig));
        }
        boolean isManualWriteOff = writeOffTypeContext.getExecuteContext()
            .isManualFeeShare();
        KdtxFeeShareService service = new KdtxFeeShareService(businessInfos, typeConfig, isManualWriteOff,wfExecuteContext);
        // 设置日志生成器
        service.setWriteOffLog(writeOffTypeContext.getWriteOffLog());
        // 修改核销记录的状态
        try (TraceSpan u = Tracer.create("WriteOff-WB-kdtxWriteOffRecord", "kdtxWriteOffRecord")) {
            // Record status is changed before any bill write-back is issued.
            service.kdtxWriteOffRecord(typeConfig, writeoffRecords);
        }
        // 收集需要执行的反向SQL
        Map<String, Map<String, List<Object[]>>> writeBackSQLs = new HashMap<>(16);
        // Write-back SQL from the record manager is merged first, and the plugin proxy's SQL is
        // then added into the same nested map.
        MapUtils.add(writeBackSQLs, recordManager.getGenerateWriteBackSql());
        FeeSharePluginProxy writeOffPluginProxy = this.getExecuteContext().getPluginFactory()
                .createWriteOffPluginProxy(typeConfig);

        // 分摊插件反写SQL收集
        MapUtils.add(writeBackSQLs, writeOffPluginProxy.buildBackSql(recordManager.getRecordObjs()));

        // 组装插件反写参数
        Map<Long, List<DynamicObject>> writeoffRecordMap = new HashMap<>(4);
        // The plugin write-back parameter holds a single entry: this type's id mapped to its
        // records.
        writeoffRecordMap.put(typeConfig.getId(),writeoffRecords);
        // 反写
        try (TraceSpan u = Tracer.create("WriteOff-WB-kdtxBackWriteBill", "kdtxBackWriteBill")) {
            service.kdtxBackWriteBill(writeBackSQLs, snapshotContext.getSnapShootIdMap(),writeoffRecordMap);
        }

        // 执行核销插件事务化
        List<Map<String, Object>> recordKdtxParams = recordManager.getRecordKdtxParams(isManualWriteOff);
        try (TraceSpan u = Tracer.create("WriteOff-WB-kdtxWfPlugin", "kdtxWfPlugin")) {
            service.kdtxWfPlugin(writeoffRecords, recordKdtxParams);
        }
    }

    /**
     * 处理无核销记录的情况。
     */
    private void manualHandleNoneRecord() {
        // This method always throws. A request that matched no data names its scheme in the
        // message; otherwise a generic no-record message is used. The request parameter must be a
        // manual one, or the cast fails.
        FeeShareTypeContext writeOffTypeContext = this.getExecuteContext();
        FeeShareExecuteContext wfExecuteContext = this.getWFExecuteContext();
        AbstractManualReqParam reqParam = (AbstractManualReqParam)wfExecuteContext.getReqParam();
        if (!writeOffTypeContext.isMatch()) {
            FsSchemeConfig schemeConfigById = wfExecuteContext.getConfigManager()
                .getSchemeConfigById(reqParam.getSchemeId(), writeOffTypeContext.getTypeConfig().getId());
            throw new KDBizException(String.format(
                    ResManager.loadKDString(
                            "当前核销方案“%s”下无匹配的数据，请重新选择核销方案或重新选择数据核销。",
                        "ManualWfGroupExecutor_0", "mpscmm-mscommon-feeshare"),
                    schemeConfigById.getName()));
        }
        throw new KDBizException(ResManager.loadKDString("无核销记录产生。", "WfSnapShootHolder_4",
            "mpscmm-mscommon-feeshare"));
    }

    /**
     * Always adds "entityName#pk" for the record itself, for example "rec#100". A main-assist
     * template also adds the header billtype/billid key and each entry's e_billtype/e_billid key.
     * An up-down template adds only each entry's billtype/billid key, and any other template
     * leaves just the record key.
     */
    private static Set<String> buildBusinessKeys(DynamicObject recordBill, FeeShareTypeConfig typeConfig) {
        Set<String> businessInfos = new HashSet<>(16);
        String recordType = recordBill.getDataEntityType()
            .getName();
        businessInfos.add(recordType + "#" + recordBill.getPkValue());
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == typeConfig.getWfRecordTemplateEnum()) {
            addBusinessKey(recordBill, "billtype", "billid", businessInfos);
            DynamicObjectCollection entryList = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                addBusinessKey(entry, "e_billtype", "e_billid", businessInfos);
            }
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == typeConfig.getWfRecordTemplateEnum()) {
            DynamicObjectCollection entryList = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                addBusinessKey(entry, "billtype", "billid", businessInfos);
            }
        }
        return businessInfos;
    }

    /**
     * A row with no bill type adds nothing. Otherwise the key is the bill type's number joined to
     * the id with "#", for example bill type number "abc" and id 5 give "abc#5".
     */
    private static void addBusinessKey(DynamicObject recordBill, String billTypeKey, String billIdKey,
        Set<String> businessInfos) {
        DynamicObject billType = recordBill.getDynamicObject(billTypeKey);
        if (billType == null) {
            return;
        }
        String number = billType.getString("number");
        Long billId = recordBill.getLong(billIdKey);
        String key = number + "#" + billId;
        businessInfos.add(key);
    }

}
