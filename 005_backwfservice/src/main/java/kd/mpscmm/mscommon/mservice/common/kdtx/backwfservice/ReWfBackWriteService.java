/*
 * Runs as a kdtx compensating service for an un-write-off task: doExecute hands the BackWfParam to
 * doBackWrite and records the task as succeeded or failed through UnWriteOffTaskHelper.
 * doBackWrite first runs the batched SQL of the parameter on its database route. It then
 * deserializes the write-off records held in the parameter, grouped by write-off type and entity,
 * and passes each group to the end write-back plug-ins of its type. Idempotency is keyed on the
 * class name and the parameter.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.backwfservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * 反核销反写源单：在一个数据库路由上执行回退反写的sql，再对核销记录执行结束反写插件
 *
 */
public class ReWfBackWriteService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(ReWfBackWriteService.class);

    /**
     * Any exception from the write-back marks the task failed with that exception and is rethrown.
     * The task is marked succeeded only after doBackWrite returns.
     */
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        BackWfParam backWfParam = (BackWfParam) param;
        Long taskId = backWfParam.getTaskId();
        try (TraceSpan traceSpan = Tracer.create("ReWfBackWriteService", "doExecute")) {
            doBackWrite(backWfParam);
            UnWriteOffTaskHelper.updateSuccessTaskInfo(taskId);
        } catch (Exception e) {
            UnWriteOffTaskHelper.updateFailTaskInfo(taskId, e);
            throw e;
        }
        return null;
    }

    private void doBackWrite(BackWfParam ecParam) {
        logger.info("进入方法ReWfBackWriteService");
        CommonHelper.setUserId();
        String dbRout = ecParam.getDbRout();
        Map<String, List<Object[]>> sqlMap = ecParam.getParam();
        // The logged count is the number of distinct SQL texts, not of rows; each text carries its
        // own list of parameter arrays for one batch.
        logger.info("ReWfBackWriteService反写源单，路由:{}，sql数:{}", dbRout, sqlMap == null ? 0 : sqlMap.size());
        if (sqlMap != null && !sqlMap.isEmpty()) {
            // All batches run under one requiresNew transaction handle, closed by the try block
            // once the loop ends.
            try (TXHandle tx = TX.requiresNew()) {
                for (Map.Entry<String, List<Object[]>> sqlEntry : sqlMap.entrySet()) {
                    DB.executeBatch(new DBRoute(dbRout), sqlEntry.getKey(), sqlEntry.getValue());
                }
            }
        }
        // 反写后执行结束反写插件：核销记录按核销类别序列化在参数中
        Map<String, String[]> recordSerMap = ecParam.getRecordMap();
        // With no record map the plug-in step is skipped, but the SQL above has already run.
        if (recordSerMap == null) {
            return;
        }
        UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
        for (Map.Entry<String, String[]> entry : recordSerMap.entrySet()) {
            // Keys have the form typeId#entityNumber. A key without '#', or with a non-numeric
            // type id, throws here, and doExecute then marks the task failed.
            String[] keys = entry.getKey().split("#");
            Long wfTypeId = Long.valueOf(keys[0]);
            EntityType entityType = EntityMetadataCache.getDataEntityType(keys[1]);
            // A comma list such as billno,entry.qty narrows the entity type to those properties,
            // so the records are deserialized with only those fields.
            if (StringUtils.isNotBlank(ecParam.getSelectFields())) {
                String[] fields = StringUtils.split(ecParam.getSelectFields(), ',');
                entityType = entityType.getSubEntityType(new HashSet<>(Arrays.asList(fields)));
            }
            DynamicObject[] records = DynamicSerializeHelper.deserializeTwo(entityType, entry.getValue());
            unWfPluginExtFactory.endWriteBack(dbRout, new ArrayList<>(Arrays.asList(records)), wfTypeId);
        }
    }

    public IdempotentProperties getIdempotentProperties(Object param, Object context) {
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
