/*
 * Handles the un-write-off step that removes or reverses write-off records, then releases the
 * record sequence locks and marks the task done. Records are loaded by id. If none load, nothing
 * else happens to them. In charge-off mode, the before-delete plugins run with isCa true, and the
 * records are then handled by the charge-against strategy for their template type instead of being
 * deleted. Otherwise the plugins run with isCa false and the records are deleted in a new
 * transaction. Idempotency properties get an alive time of 60000.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.backwfservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.ca.ChargeAganistRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.lock.MutexLockUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

import org.apache.commons.collections.CollectionUtils;

/**
 * 删除反核销的核销记录
 *
 */
public class WriteOffRecordDeleteService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(WriteOffRecordDeleteService.class);

    /**
     * The order matters. Locks are released only after record handling succeeds and before the
     * task is marked successful. If handling throws, this path leaves the locks in place, marks
     * the task failed and rethrows.
     */
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        BackWfParam backWfParam = (BackWfParam) param;
        Long taskId = backWfParam.getTaskId();
        try (TraceSpan traceSpan = Tracer.create("WriteOffRecordDeleteService", "doExecute")) {
            doWfRecordDeleteService(backWfParam);
            deleteWfRecordSeqLock(backWfParam.getWfRecordSeqLocks());
            UnWriteOffTaskHelper.updateSuccessTaskInfo(taskId);
        } catch (Exception e) {
            UnWriteOffTaskHelper.updateFailTaskInfo(taskId, e);
            throw e;
        }
        return null;
    }

    /**
     * 删除核销记录序列锁
     *
     * @param wfRecordSeqLocks
     */
    private void deleteWfRecordSeqLock(Set<String> wfRecordSeqLocks) {
        // A null or empty set releases nothing.
        if (CollectionUtils.isEmpty(wfRecordSeqLocks)) {
            return;
        }
        MutexLockUtils.releaseLock(wfRecordSeqLocks);
    }

    private void doWfRecordDeleteService(BackWfParam ecParam) {
        logger.info("进入方法WriteOffRecordDeleteService");
        CommonHelper.setUserId();
        String billType = ecParam.getBillNumber();
        logger.info("WriteOffRecordDeleteService反核销删除核销记录:{},是否冲销:{}", billType, ecParam.getChargeOff());
        // An empty result skips plugins, charge-against handling and deletion. Only the entry log
        // lines are written.
        List<DynamicObject> recordList = getRecords(billType, ecParam.getRecordIds());
        if (CollectionUtils.isNotEmpty(recordList)) {
            // The primary keys are cast to Long and collected into a set, so duplicate ids are
            // deleted once.
            Set<Long> ids = recordList.stream().map(n -> (Long) n.getPkValue()).collect(Collectors.toSet());
            logger.info("反核销删除核销记录成功，单据类型:" + billType + "，单据id：" + ids);
            //删除
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
            // A null chargeOff is treated as false and takes the delete branch.
            if (ecParam.getChargeOff() != null && ecParam.getChargeOff()) {
                doBackPlugin(ecParam.getTypeId(), recordList, Boolean.TRUE);
                //更新冲销源单的记录
                WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(billType);
                if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfTemplateType) {
                    ChargeAganistRecordStrategy.mainAssRecordCaDeal(ecParam, recordList, wfTemplateType);
                } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfTemplateType
                        || WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfTemplateType) {
                    ChargeAganistRecordStrategy.UdAndLrCaDeal(recordList, wfTemplateType);
                }
            } else {
                // Plugins see the records before deletion.
                doBackPlugin(ecParam.getTypeId(), recordList, Boolean.FALSE);
                // The delete runs in a new transaction that is scoped to this try block.
                try (TXHandle tx = TX.requiresNew()) {
                    DeleteServiceHelper.delete(dataEntityType, ids.toArray());
                }
            }
            logger.info("反核销删除核销记录成功");
        }
    }

    /**
     * isCa tells the extension factory whether the records are being charged off rather than
     * deleted.
     */
    private void doBackPlugin(Long wfTypeId, List<DynamicObject> records, Boolean isCa) {
        new UnWfPluginExtFactory().beforeWfRecordDelete(records, wfTypeId, isCa);
    }

    /**
     * A null or empty load result becomes an immutable empty list, so callers only need an
     * emptiness check.
     */
    private List<DynamicObject> getRecords(String billType, List<Object> ids) {
        //加载核销记录
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);
        if (load != null && load.length > 0) {
            return Arrays.asList(load);
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Same idempotency key as the default generator (class name plus parameter), with the alive
     * time overridden to 60000.
     */
    public IdempotentProperties getIdempotentProperties(Object param, Object context) {
        IdempotentProperties idempotentProperties = DefaultEcServiceIdempotentProperties
                .generate(this.getClass().getName(), param);
        idempotentProperties.setAlivedTime(60000L);
        return idempotentProperties;
    }
}
