/*
 * Eventual-consistency service for one database route. It runs every write-back SQL in the
 * parameter as a batch on that route and marks the listed snapshots as effective. It then reloads
 * the records whose type id matches the parameter and hands them to the end-write-back plugins.
 * The task log records write-back per route, or the failure, which is rethrown.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx.service;

import java.util.ArrayList;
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
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.mpscmm.mscommon.feeshare.common.kdtxargs.FsParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

/**
 * 分摊反写单据：在一个数据库路由上执行反写SQL，该路由单据的快照生效，再对本分摊类型的分摊记录执行结束反写插件
 */
public class FeeShareWriteBackService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(FeeShareWriteBackService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        FsParam fsParam = (FsParam) param;
        String dbRout = fsParam.getDbRout();
        try (TraceSpan traceSpan = Tracer.create("FeeShareWriteBackService", "doExecute")) {
            CommonHelper.setUserId();
            // One call serves exactly one route; other routes arrive as separate parameters.
            DBRoute route = new DBRoute(dbRout);
            for (Map.Entry<String, List<Object[]>> sql : fsParam.getParam().entrySet()) {
                logger.info("FeeShareWriteBackService反写：" + sql.getKey() + "，" + sql.getValue().size() + "行");
                // All parameter arrays of a statement go in one batch, e.g. one SQL with three
                // arrays runs as a single batch of three rows.
                DB.executeBatch(route, sql.getKey(), sql.getValue());
            }
            // Runs after the SQL, so an SQL failure leaves the snapshots unchanged in this call.
            WFSnapshotContext.updateSnapShootStatus(fsParam.getSnapShootIds());
            List<DynamicObject> records = new ArrayList<>(16);
            for (Map.Entry<String, List<Object>> recordIds : fsParam.getRecordMap().entrySet()) {
                // Keys are typeId#record bill number; e.g. with type id 5, a key starting with 5#
                // is loaded and keys of other types are ignored.
                String[] keys = recordIds.getKey().split("#");
                if (String.valueOf(fsParam.getWfTypeId()).equals(keys[0])) {
                    records.addAll(FeeShareRecordService.loadRecords(keys[1], recordIds.getValue()));
                }
            }
            // Plugins receive the route as well, so they can tell which route's write-back has
            // ended.
            FsPluginExtFactory.endWriteBack(dbRout, records, fsParam.getWfTypeId(), fsParam.getWfExtParams());
            WriteOffLogHelper.updateTaskLogWriteBack(fsParam.getLogId(), dbRout);
        } catch (Exception e) {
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
