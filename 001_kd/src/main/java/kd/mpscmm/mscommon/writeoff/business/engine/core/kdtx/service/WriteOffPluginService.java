/*
 * Runs one named plugin on a set of write-off records. It loads records of the bill entity by id
 * and asks WfPluginExtFactory for the plugins of the write-off type and its extension parameters.
 * It runs only the plugins whose runtime class name equals the parameter's value, passing each the
 * records and the plugin parameter. The task log is marked successful or failed the same way as in
 * the other services here. Idempotency properties are built from this class's name and the call
 * parameter.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 核销最终一致性插件：对核销记录执行参数中指定类名的插件
 */
public class WriteOffPluginService extends BaseECService implements IdempotentService {

    @Override
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        WfParam wfParam = (WfParam) param;
        try (TraceSpan traceSpan = Tracer.create("WriteOffPluginService", "doExecute")) {
            CommonHelper.setUserId();
            // No ids gives an empty record list, and the matching plugins still run with that
            // empty list.
            List<DynamicObject> records = WfKdtxServiceHelper.loadRecords(wfParam.getBillNumber(), wfParam.getIds());
            for (IKdtxWfPlugin plugin : WfPluginExtFactory.kdtxWfPlugin(wfParam.getWfTypeId(), wfParam.getWfExtParams())) {
                // The match is on the fully qualified class name. If no plugin matches, nothing
                // runs but the task is still logged as successful.
                if (plugin.getClass().getName().equals(wfParam.getValue())) {
                    plugin.kdtxWfPlugin(records, wfParam.getKdtxWfPluginParam());
                }
            }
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
