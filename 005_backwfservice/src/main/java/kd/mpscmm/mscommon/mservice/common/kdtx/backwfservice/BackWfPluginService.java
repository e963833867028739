/*
 * Runs one callback step of an un-write-off task inside the distributed-transaction framework and
 * records whether the task succeeded or failed. The step is chosen by the plugin method name
 * carried in BackWfParam. "endWriteBack" deserializes the passed records, groups them by write-off
 * type id and hands each group to the extension factory. "caCalService" forwards the whole
 * parameter to the charge-against dispatcher. Any other name loads records by id and runs only
 * those custom plugins of the type whose class name matches the parameter value. Idempotency is
 * keyed on this class name and the parameter.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.backwfservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurSalChargeAgainstPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 反核销再次回调接口处理
 *
 */
public class BackWfPluginService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(BackWfPluginService.class);

    /**
     * Method names compared in doBackWfPluginService; any name equal to neither, including null,
     * falls through to the custom-plugin branch.
     */
    private static final String END_WRITE_BACK = "endWriteBack";

    private static final String CA_CAL_SERVICE = "caCalService";

    /**
     * The task is marked successful only after the whole callback returns. Any exception,
     * including one from the success update, marks the task failed with that exception and is
     * rethrown so the framework sees the failure. The response is always null.
     */
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        BackWfParam backWfParam = (BackWfParam) param;
        Long taskId = backWfParam.getTaskId();
        try (TraceSpan traceSpan = Tracer.create("BackWfPluginService", "doExecute")) {
            doBackWfPluginService(backWfParam);
            UnWriteOffTaskHelper.updateSuccessTaskInfo(taskId);
        } catch (Exception e) {
            UnWriteOffTaskHelper.updateFailTaskInfo(taskId, e);
            throw e;
        }
        return null;
    }

    private void doBackWfPluginService(BackWfParam ecParam) {
        logger.info("进入方法BackWfPluginService");
        CommonHelper.setUserId();
        String methodName = ecParam.getPluginMethodName();
        logger.info("BackWfPluginService调用方法:{}", methodName);
        if (END_WRITE_BACK.equals(methodName)) {
            Map<String, String[]> recordSerMap = ecParam.getRecordMap();
            String dbRout = ecParam.getDbRout();
            // A null record map yields an empty map, so the loop below makes no calls.
            Map<Long, List<DynamicObject>> recordMap = resolveRecordMap(recordSerMap, ecParam.getSelectFields());
            UnWfPluginExtFactory proxyFactory = new UnWfPluginExtFactory();
            // One endWriteBack call per write-off type id, passing the same database route each
            // time.
            for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
                proxyFactory.endWriteBack(dbRout, entry.getValue(), entry.getKey());
            }
        } else if (CA_CAL_SERVICE.equals(methodName)) {
            PurSalChargeAgainstPlugin.calDispatchService(ecParam);
        } else {
            // Records are loaded before any plugin check, even if no plugin ends up matching.
            List<DynamicObject> records = getWfRecord(ecParam);
            String pluginName = ecParam.getValue();
            //可能多个自定义插件
            List<IKdtxUnWfPlugin> iKdtxUnWfPlugins = new UnWfPluginExtFactory().kdtxBackWfPlugin(ecParam.getTypeId());
            for (IKdtxUnWfPlugin plugin : iKdtxUnWfPlugins) {
                // Matching uses the fully qualified class name, so a plugin whose class name
                // differs from the value is skipped. Null entries are skipped too. If several
                // instances share the matching name, each one runs.
                if (plugin != null && plugin.getClass().getName().equals(pluginName)) {
                    plugin.kdtxBackWfPlugin(records);
                }
            }
        }
    }

    /**
     * Map keys have the form "typeId#entity". For example, "1001#billA" gives type id 1001 and
     * entity billA. A non-numeric first part throws NumberFormatException, and a key without '#'
     * fails on keys[1]. If two keys share a type id, such as "1#a" and "1#b", the later put
     * replaces the earlier list.
     */
    private Map<Long, List<DynamicObject>> resolveRecordMap(Map<String, String[]> recordSerMap, String selectFields) {
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        if (recordSerMap == null) {
            return resultMap;
        }
        for (Map.Entry<String, String[]> entry : recordSerMap.entrySet()) {
            String[] keys = entry.getKey().split("#");
            //获取key值(类型id#单据类型)
            Long wfTypeId = Long.valueOf(keys[0]);
            String entity = keys[1];
            EntityType entityType = EntityMetadataCache.getDataEntityType(entity);
            // For example, "id,billno" narrows the entity type to those two fields, so the
            // deserialized objects are built against that sub-type.
            if (StringUtils.isNotBlank(selectFields)) {
                String[] fields = StringUtils.split(selectFields, ',');
                entityType = entityType.getSubEntityType(new HashSet<>(Arrays.asList(fields)));
            }
            String[] serializeBills = entry.getValue();
            DynamicObject[] records = DynamicSerializeHelper.deserializeTwo(entityType, serializeBills);
            resultMap.put(wfTypeId, Arrays.asList(records));
        }
        return resultMap;
    }

    /**
     * The entity type comes from the bill number, and records are loaded by the ids in the
     * parameter.
     */
    private List<DynamicObject> getWfRecord(BackWfParam ecParam) {
        //加载核销记录
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ecParam.getBillNumber());
        Object[] ids = ecParam.getRecordIds().toArray();
        DynamicObject[] load = BusinessDataServiceHelper.load(ids, dataEntityType);
        return Arrays.asList(load);
    }

    public IdempotentProperties getIdempotentProperties(Object param, Object context) {
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
