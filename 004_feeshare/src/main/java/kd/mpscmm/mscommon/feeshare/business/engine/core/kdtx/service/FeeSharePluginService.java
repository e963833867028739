/*
 * Eventual-consistency service that reloads the records named in its FsParam. It runs only the
 * write-off plugin whose class name equals the parameter's value, then logs task success or
 * failure against the parameter's log id. Idempotency is keyed on the class name and the
 * parameter.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.mpscmm.mscommon.feeshare.common.kdtxargs.FsParam;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 分摊最终一致性插件：对分摊记录执行参数中指定类名的插件
 */
public class FeeSharePluginService extends BaseECService implements IdempotentService {

    @Override
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        // The cast sits outside the try, so a wrong parameter type fails without a task-log entry.
        FsParam fsParam = (FsParam) param;
        try (TraceSpan traceSpan = Tracer.create("FeeSharePluginService", "doExecute")) {
            CommonHelper.setUserId();
            List<DynamicObject> records = FeeShareRecordService.loadRecords(fsParam.getBillNumber(), fsParam.getIds());
            for (IKdtxWfPlugin plugin : FsPluginExtFactory.kdtxWfPlugin(fsParam.getWfTypeId(), fsParam.getWfExtParams())) {
                // Matched on the fully qualified class name; if none matches, no plugin runs and
                // the task is still logged as successful.
                if (plugin.getClass().getName().equals(fsParam.getValue())) {
                    plugin.kdtxWfPlugin(records, fsParam.getKdtxWfPluginParam());
                }
            }
            WriteOffLogHelper.updateTaskLogSuccess(fsParam.getLogId());
        } catch (Exception e) {
            // The failure is logged first, then rethrown so the framework still sees the call
            // fail.
            WriteOffLogHelper.updateTaskLogFail(fsParam.getLogId(), e);
            throw e;
        }
        return null;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object context) {
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
