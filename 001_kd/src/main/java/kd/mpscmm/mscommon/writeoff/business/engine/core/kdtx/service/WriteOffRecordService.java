/*
 * Reloads saved write-off records by entity and id and passes them, with the write-off type, mode
 * and extension parameters, to WfPluginExtFactory.afterWfRecordStrategy. Success is written to the
 * task log only after that call returns. Any exception logs the task as failed and is rethrown.
 * Idempotency properties come from this class's name and the parameter, as in the sibling
 * services.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

/**
 * 核销记录生成后处理：加载已保存的核销记录，执行核销插件的 afterWfRecordStrategy
 */
public class WriteOffRecordService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(WriteOffRecordService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        WfParam wfParam = (WfParam) param;
        try (TraceSpan traceSpan = Tracer.create("WriteOffRecordService", "doExecute")) {
            CommonHelper.setUserId();
            // An empty or null id list yields an empty list, which is still handed to the strategy
            // call.
            List<DynamicObject> records = WfKdtxServiceHelper.loadRecords(wfParam.getBillNumber(), wfParam.getIds());
            logger.info("WriteOffRecordService核销记录：" + wfParam.getBillNumber() + wfParam.getIds());
            WfPluginExtFactory.afterWfRecordStrategy(records, wfParam.getWfTypeId(), wfParam.getWfMode(), wfParam.getWfExtParams());
            // This is reached only if loading and the strategy call both completed without
            // throwing.
            WriteOffLogHelper.updateTaskLogSuccess(wfParam.getLogId());
        } catch (Exception e) {
            WriteOffLogHelper.updateTaskLogFail(wfParam.getLogId(), e);
            throw e;
        }
        return null;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object context) {
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
