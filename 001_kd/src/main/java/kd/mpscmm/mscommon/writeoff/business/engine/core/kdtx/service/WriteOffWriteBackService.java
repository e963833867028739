/*
 * Performs the write-back for one database route. It first executes every batched SQL statement
 * carried in the parameter on that route. It then updates the status of the snapshot ids listed in
 * the parameter. Next it builds the end write-back plugin proxy for the write-off type, and only
 * if the proxy reports this route as the end route does it load the write-off records of this type
 * and call endWriteBack. Finally the task log records a write-back for the route. Any exception
 * records a failure and is rethrown.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WfEndWriteBackPluginProxy;

/**
 * 核销反写源单：在一个数据库路由上执行反写SQL，该路由单据的快照生效，再执行结束反写插件
 */
public class WriteOffWriteBackService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(WriteOffWriteBackService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        WfParam wfParam = (WfParam) param;
        String dbRout = wfParam.getDbRout();
        try (TraceSpan traceSpan = Tracer.create("WriteOffWriteBackService", "doExecute")) {
            CommonHelper.setUserId();
            DBRoute route = new DBRoute(dbRout);
            // Each map entry is one SQL text with its parameter rows, so one entry becomes one
            // batch execution. For example, three rows under one statement run as one three-row
            // batch.
            for (Map.Entry<String, List<Object[]>> sql : wfParam.getParam().entrySet()) {
                logger.info("WriteOffWriteBackService反写：" + sql.getKey() + "，" + sql.getValue().size() + "行");
                DB.executeBatch(route, sql.getKey(), sql.getValue());
            }
            // The snapshot status changes only after every SQL batch has run without throwing.
            WFSnapshotContext.updateSnapShootStatus(wfParam.getSnapShootIds());
            WfEndWriteBackPluginProxy endWriteBackProxy = WfPluginExtFactory.createEndWriteBackProxy(wfParam.getWfTypeId(), wfParam.getWfExtParams());
            // The proxy decides per route whether the end step runs. For other routes, records are
            // never loaded.
            if (endWriteBackProxy.isEndWriteBack(dbRout)) {
                // The record map holds entries for several write-off types, and only those whose
                // key starts with this type id are loaded.
                List<DynamicObject> records = WfKdtxServiceHelper.loadRecords(wfParam.getRecordMap(), wfParam.getWfTypeId());
                endWriteBackProxy.endWriteBack(dbRout, records);
            }
            // A route-specific write-back entry is logged here instead of plain success.
            WriteOffLogHelper.updateTaskLogWriteBack(wfParam.getLogId(), dbRout);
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
