/*
 * Runs one chosen reverse-fee-share plugin as an eventual-consistency step. The parameter names
 * the bill, the record ids, the share type and the plugin class. doExecute loads those records and
 * hands them to each plugin that matches. The idempotent key is built from the service class name
 * and the same parameter.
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
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.BackFsParam;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.UnFsPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 反分摊最终一致性插件：对分摊记录执行参数中指定类名的插件
 */
public class ReFeeSharePluginService extends BaseECService implements IdempotentService {

    @Override
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        BackFsParam backFsParam = (BackFsParam) param;
        try (TraceSpan traceSpan = Tracer.create("ReFeeSharePluginService", "doExecute")) {
            CommonHelper.setUserId();
            // The records are loaded once before the loop, so every matching plugin receives the
            // same list.
            List<DynamicObject> records = FeeShareRecordService.loadRecords(backFsParam.getBillNumber(), backFsParam.getRecordIds());
            for (IKdtxUnWfPlugin plugin : new UnFsPluginExtFactory().kdtxBackWfPlugin(backFsParam.getTypeId())) {
                // Matching compares the exact fully qualified class name with getValue. If no
                // plugin from the factory matches, nothing runs and the step still returns
                // normally.
                if (plugin.getClass().getName().equals(backFsParam.getValue())) {
                    plugin.kdtxBackWfPlugin(records);
                }
            }
        }
        return null;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object context) {
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
