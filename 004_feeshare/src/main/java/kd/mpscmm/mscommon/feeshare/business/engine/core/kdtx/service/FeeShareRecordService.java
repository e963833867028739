/*
 * Eventual-consistency service run after records are saved. It reloads them by record bill number
 * and ids and passes them, with the type id and mode flag, to the plugins' afterWfRecordStrategy.
 * It then logs task success, or logs failure and rethrows. Its loadRecords helper is reused by the
 * other services in this package.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.mpscmm.mscommon.feeshare.common.kdtxargs.FsParam;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

/**
 * 分摊记录生成后处理：加载已保存的分摊记录，执行分摊插件的 afterWfRecordStrategy
 */
public class FeeShareRecordService extends BaseECService implements IdempotentService {

    @Override
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        FsParam fsParam = (FsParam) param;
        try (TraceSpan traceSpan = Tracer.create("FeeShareRecordService", "doExecute")) {
            CommonHelper.setUserId();
            List<DynamicObject> records = loadRecords(fsParam.getBillNumber(), fsParam.getIds());
            // Plugins receive the records as reloaded here, not objects from the calling run.
            FsPluginExtFactory.afterWfRecordStrategy(records, fsParam.getWfTypeId(), fsParam.getIsWfMode());
            WriteOffLogHelper.updateTaskLogSuccess(fsParam.getLogId());
        } catch (Exception e) {
            WriteOffLogHelper.updateTaskLogFail(fsParam.getLogId(), e);
            throw e;
        }
        return null;
    }

    /**
     * 按id加载分摊记录
     */
    static List<DynamicObject> loadRecords(String recordNumber, List<Object> ids) {
        // Package-private so the sibling services share it; Arrays.asList gives a fixed-size list,
        // so callers cannot add or remove records.
        return Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(recordNumber)));
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object context) {
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
