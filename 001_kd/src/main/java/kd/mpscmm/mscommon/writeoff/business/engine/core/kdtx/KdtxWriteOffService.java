package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualAutoWfReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.lang.TaskLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 核销最终一致性服务调用：核销记录生成后处理、按数据库路由反写源单、核销插件、保存自动生成的单据。
 * 每次调用先在核销日志中登记一条任务。
 */
public class KdtxWriteOffService {

    /** 最终一致场景编码 **/
    private static final String KDTX_WRITEOFF_SCENE_CODE = "msmod_writeoff";

    /** 最终一致子场景编码-核销记录 **/
    private static final String KDTX_WRITEOFF_RECORD_SUBSCENE_CODE = "msmod_wf_record";

    /** 最终一致子场景编码-回写业务单据 **/
    private static final String KDTX_WRITEOFF_WRITEBACK_SUBSCENE_CODE = "msmod_wf_writeback";

    /** 最终一致子场景编码-核销插件 **/
    private static final String KDTX_WRITEOFF_PLUGIN_SUBSCENE_CODE = "msmod_wf_plugin";

    /** 最终一致子场景编码-自动生成单据 **/
    private static final String KDTX_WRITEOFF_AUTOBILL_SUBSCENE_CODE = "msmod_wf_autobill";

    /** 最终一致服务-核销记录 **/
    private static final String KDTX_WRITEOFF_RECORD_SERVICE = "WriteOffRecordService";

    /** 最终一致服务-回写核销单据 **/
    private static final String KDTX_WRITEOFF_WRITEBACK_SERVICE = "WriteOffWriteBackService";

    /** 最终一致服务-核销插件 **/
    private static final String KDTX_WRITEOFF_PLUGIN_SERVICE = "WriteOffPluginService";

    /** 最终一致服务-保存自动生成单据 **/
    private static final String KDTX_WRITEOFF_AUTOBILL_SERVICE = "AutoGenerateBillService";

    private static final Log logger = LogFactory.getLog(KdtxWriteOffService.class);

    private final WriteOffExecuteContext executeContext;

    /**
     * The first business info is used as the business key in every call and log entry, so an empty
     * set makes get(0) throw.
     */
    private final List<String> businessInfos;

    private final WriteOffTypeConfig wfType;

    /** 是否异步：手工核销同步执行 **/
    private final boolean isAsyn;

    /** 保存成功的自动生成单据：key 单据标识，value 单据id **/
    private final Map<String, List<Object>> billSaveSuccess;

    /** 是否在日志中记录服务参数 **/
    private final boolean isLogKdtxParam;

    private WriteOffNLogInfo writeOffLog;

    public KdtxWriteOffService(Set<String> businessInfos, WriteOffTypeConfig wfType, boolean isManualWriteOff,
                               Map<String, List<Object>> billSaveSuccess, WriteOffExecuteContext executeContext) {
        // The set is copied into a list, so which element comes first follows the set's iteration
        // order.
        this.businessInfos = new ArrayList<>(businessInfos);
        this.wfType = wfType;
        this.isAsyn = !isManualWriteOff;
        // The caller's map is kept by reference; ids added in autoGenerateBillService are visible
        // to the caller, who uses them for cleanup on rollback.
        this.billSaveSuccess = billSaveSuccess;
        this.executeContext = executeContext;
        // Whether service parameters are logged is read once here, not on each call.
        this.isLogKdtxParam = WriteOffParamManager.create().isLogKdtxParam();
    }

    public void setWriteOffLog(WriteOffNLogInfo writeOffLog) {
        this.writeOffLog = writeOffLog;
    }

    /**
     * 核销记录（已保存）生成后的处理：执行核销插件的 afterWfRecordStrategy
     */
    public void kdtxWriteOffRecord(WriteOffTypeConfig wfType, List<DynamicObject> recordList) {
        if (CollectionUtils.isEmpty(recordList)) {
            return;
        }
        WfParam commonParam = new WfParam();
        // The entity name and, further down, the database route come from the first record, so the
        // list is expected to hold records of one entity type.
        commonParam.setBillNumber(recordList.get(0).getDataEntityType().getName());
        commonParam.setIds(recordList.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // This method uses its wfType argument, which shadows the field of the same name.
        commonParam.setWfTypeId(wfType.getId());
        commonParam.setWfMode(getWfMode());
        commonParam.setWfExtParams(wfType.getWfExtParams());
        // The log entry is written while the parameter is being built, so a logged parameter does
        // not yet contain its own log id.
        commonParam.setLogId(logWriteOffTask(TaskLang.generateRecord(), KDTX_WRITEOFF_RECORD_SERVICE, KDTX_WRITEOFF_RECORD_SUBSCENE_CODE, commonParam));
        String dbRouteKey = recordList.get(0).getDataEntityType().getDBRouteKey();
        call(KDTX_WRITEOFF_RECORD_SUBSCENE_CODE, dbRouteKey, KDTX_WRITEOFF_RECORD_SERVICE, commonParam);
    }

    /**
     * 按数据库路由调用最终一致服务反写业务单据
     *
     * @param map 反写SQL：key 数据库路由
     * @param snapIdMap 快照id：key 数据库路由
     * @param writeoffRecordMap 核销记录：key 核销类型id
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> map, Map<String, Set<Long>> snapIdMap,
                                  Map<Long, List<DynamicObject>> writeoffRecordMap) {
        if (MapUtils.isEmpty(map)) {
            return;
        }
        // The record-id map is built once and the same map is attached to every route's call.
        Map<String, List<Object>> recordIdMap = resolveRecordMap(writeoffRecordMap);
        for (Map.Entry<String, Map<String, List<Object[]>>> sqlEntry : map.entrySet()) {
            String dbRout = sqlEntry.getKey();
            WfParam commonParam = new WfParam();
            commonParam.setDbRout(dbRout);
            commonParam.setParam(sqlEntry.getValue());
            // A route with no snapshot ids gets null here.
            commonParam.setSnapShootIds(snapIdMap.get(dbRout));
            commonParam.setRecordMap(recordIdMap);
            commonParam.setWfTypeId(wfType.getId());
            commonParam.setWfExtParams(wfType.getWfExtParams());
            commonParam.setLogId(logWriteOffTask(TaskLang.writeBack(dbRout), KDTX_WRITEOFF_WRITEBACK_SERVICE, KDTX_WRITEOFF_WRITEBACK_SUBSCENE_CODE, commonParam));
            // Calls go out one route at a time; if one throws, the remaining routes are not called
            // and earlier ones are already sent.
            call(KDTX_WRITEOFF_WRITEBACK_SUBSCENE_CODE, dbRout, KDTX_WRITEOFF_WRITEBACK_SERVICE, commonParam);
        }
    }

    /**
     * 每个适用本核销类型的最终一致性插件调用一次插件服务
     */
    public void kdtxWfPlugin(List<DynamicObject> records, List<Map<String, Object>> recordKdtxParams) {
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        List<IKdtxWfPlugin> plugins = WfPluginExtFactory.kdtxWfPlugin(wfType.getId(), wfType.getWfExtParams());
        List<Object> ids = records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        for (IKdtxWfPlugin plugin : plugins) {
            // Plugins that extend the default base class get the context, type config and
            // extension parameters before getKdtxWfPluginParam is asked for their parameter.
            if (plugin instanceof AbstractWriteOffExtPlugin) {
                AbstractWriteOffExtPlugin extPlugin = (AbstractWriteOffExtPlugin) plugin;
                extPlugin.setExecuteContext(executeContext);
                extPlugin.setTypeConfig(wfType);
                extPlugin.setWfExtParams(wfType.getWfExtParams());
            }
            WfParam commonParam = new WfParam();
            commonParam.setBillNumber(records.get(0).getDataEntityType().getName());
            commonParam.setIds(ids);
            // The plugin's class name is passed as the value so the service side can tell which
            // plugin the call is for.
            commonParam.setValue(plugin.getClass().getName());
            commonParam.setWfTypeId(wfType.getId());
            commonParam.setWfExtParams(wfType.getWfExtParams());
            commonParam.setKdtxWfPluginParam(plugin.getKdtxWfPluginParam(recordKdtxParams));
            commonParam.setLogId(logWriteOffTask(TaskLang.executePlugin(plugin.getClass()), KDTX_WRITEOFF_PLUGIN_SERVICE, KDTX_WRITEOFF_PLUGIN_SUBSCENE_CODE, commonParam));
            call(KDTX_WRITEOFF_PLUGIN_SUBSCENE_CODE, records.get(0).getDataEntityType().getDBRouteKey(), KDTX_WRITEOFF_PLUGIN_SERVICE, commonParam);
        }
    }

    /**
     * 保存自动生成的单据，每种单据调用一次服务；保存成功的单据登记到 billSaveSuccess，核销事务回滚时删除
     *
     * @param mergedAutoBill 自动生成的单据
     */
    public void autoGenerateBillService(Map<String, List<DynamicObject>> mergedAutoBill) {
        if (MapUtils.isEmpty(mergedAutoBill)) {
            return;
        }
        for (Map.Entry<String, List<DynamicObject>> autoBill : mergedAutoBill.entrySet()) {
            // One alias key may hold bills of several entity types, so they are regrouped by
            // entity name: bills of entities a, b, a make two calls, a with 2 bills and b with 1.
            Map<String, List<DynamicObject>> entityBills = new LinkedHashMap<>(2);
            for (DynamicObject bill : autoBill.getValue()) {
                entityBills.computeIfAbsent(bill.getDataEntityType().getName(), k -> new ArrayList<>(8)).add(bill);
            }
            for (Map.Entry<String, List<DynamicObject>> entityBill : entityBills.entrySet()) {
                List<DynamicObject> bills = entityBill.getValue();
                WfParam commonParam = new WfParam();
                commonParam.setBillNumber(entityBill.getKey());
                // Bills are sent serialized, not as objects.
                commonParam.setAutoBills(DynamicSerializeHelper.serializeTwo(bills.toArray(new DynamicObject[0])));
                commonParam.setWfTypeId(wfType.getId());
                commonParam.setWfMode(getWfMode());
                commonParam.setLogId(logWriteOffTask(TaskLang.autoGenerateBill(autoBill.getKey()), KDTX_WRITEOFF_AUTOBILL_SERVICE, KDTX_WRITEOFF_AUTOBILL_SUBSCENE_CODE, commonParam));
                call(KDTX_WRITEOFF_AUTOBILL_SUBSCENE_CODE, bills.get(0).getDataEntityType().getDBRouteKey(), KDTX_WRITEOFF_AUTOBILL_SERVICE, commonParam);
                // Ids are registered only after call returns without throwing.
                billSaveSuccess.computeIfAbsent(entityBill.getKey(), k -> new ArrayList<>(8))
                        .addAll(bills.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
            }
        }
    }

    private void call(String subSceneCode, String dbRouteKey, String serviceName, WfParam commonParam) {
        try {
            // Module "mpscmm"/"mscommon", the route key and the service name pick the target; the
            // business info list and its first element go along as the business data and key.
            ECServiceHelper.execute(KDTX_WRITEOFF_SCENE_CODE, subSceneCode, "mpscmm", "mscommon", dbRouteKey, serviceName,
                    businessInfos, commonParam, businessInfos.get(0), isAsyn);
        } catch (Exception e) {
            logger.error("调用最终一致失败", e);
            // Any exception, checked or not, is logged and rethrown as KDBizException built from
            // the cause.
            throw new KDBizException(EngineLang.kdtxCallFail(e));
        }
    }

    /**
     * 核销方式：流程为"1"，自动手工为"3"，手工为"2"
     */
    private String getWfMode() {
        // Flow write-off takes precedence over the request type.
        if (executeContext.isFlowWriteOff()) {
            return CommonConst.WF_MODE_FLOW;
        }
        // A ManualAutoWfReqParam request yields "3"; any other non-flow request is manual.
        return executeContext.getReqParam() instanceof ManualAutoWfReqParam ? "3" : CommonConst.WF_MODE_MANUAL;
    }

    /**
     * key 为 核销类型id#记录单标识，如类型5、记录单X为 "5#X"；没有记录的类型跳过
     */
    private static Map<String, List<Object>> resolveRecordMap(Map<Long, List<DynamicObject>> recordMap) {
        Map<String, List<Object>> recordIdMap = new HashMap<>(4);
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            List<DynamicObject> recordList = entry.getValue();
            // A type id with an empty record list adds no key.
            if (recordList.isEmpty()) {
                continue;
            }
            // The key joins the type id and the record entity name with "#": type 5 and entity X
            // give "5#X".
            String key = entry.getKey() + "#" + recordList.get(0).getDataEntityType().getName();
            recordIdMap.put(key, recordList.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        }
        return recordIdMap;
    }

    /**
     * 在核销日志中登记任务，未设置日志时为0；启用参数记录时保存服务参数
     */
    private long logWriteOffTask(String taskName, String serviceName, String subSceneCode, WfParam commonParam) {
        if (writeOffLog == null) {
            // Without a write-off log no task is registered and log id 0 is passed to the service.
            return 0L;
        }
        // The parameter is serialized to JSON only when parameter logging is enabled; otherwise
        // null is stored.
        String reqParam = isLogKdtxParam ? JSONObject.toJSONString(commonParam) : null;
        return writeOffLog.addTaskEntry(taskName, serviceName, subSceneCode, businessInfos.get(0), reqParam);
    }
}
