/*
 * Replays the rollback SQL saved at share time to restore bill values. The parameter carries one
 * database route and a map from SQL text to batches of arguments, and each entry runs as a batch
 * on that route. Idempotency is keyed on this class name and the parameter, as in the plugin
 * service.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx.service;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.BackFsParam;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

/**
 * 反分摊回退反写：在一个数据库路由上执行分摊记录中记下的回滚SQL，把单据恢复到分摊前的值
 */
public class ReFeeShareWriteBackService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(ReFeeShareWriteBackService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        BackFsParam backFsParam = (BackFsParam) param;
        try (TraceSpan traceSpan = Tracer.create("ReFeeShareWriteBackService", "doExecute")) {
            CommonHelper.setUserId();
            // All batches run inside one transaction opened by TX.requiresNew and closed by this
            // try block, so they do not run inside any transaction the caller already holds.
            try (TXHandle tx = TX.requiresNew()) {
                // Entries run in the map's iteration order, and each is logged with its row count
                // first. An empty map executes nothing.
                for (Map.Entry<String, List<Object[]>> sql : backFsParam.getParam().entrySet()) {
                    logger.info("ReFeeShareWriteBackService回退反写：" + sql.getKey() + "，" + sql.getValue().size() + "行");
                    DB.executeBatch(new DBRoute(backFsParam.getDbRout()), sql.getKey(), sql.getValue());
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
