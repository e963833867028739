package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.AutoBilParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.UnWfPluginFactory;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBillConf;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 反核销最终一致性服务
 *
 */
public class KdtxUnWriteOffService {

    private static final Log logger = LogFactory.getLog(KdtxUnWriteOffService.class);

    /**
     * Ordered copy of the business infos given at construction. The whole list goes to every task,
     * and its first element goes separately as the primary business key. It must hold at least one
     * element, since every dispatch calls get(0).
     */
    private List<String> businessInfos;

    /**
     * Write-off type configs keyed by type id. wfRecordDeal reads the record number and display
     * name from here, so every type id it receives needs an entry.
     */
    Map<Long, WriteOffTypeConfig> wfTypeMap = new HashMap<>(8);

    /**
     * 是否冲销
     */
    private boolean isChargeOff = false;

    /**
     * 是否异步
     */
    private boolean isAsyn = false;

    /**
     * 记录引擎日志
     */
    private UnWriteOffLog unWriteOffLog;

    /**
     * Passed unchanged to each record-deletion task; stays null unless setWfRecordSeqLocks is
     * called first.
     */
    private Set<String> wfRecordSeqLocks;
    /**
     * Passed to every writeback task; stays null unless setSelectFields is called first.
     */
    private String selectFields;

    public KdtxUnWriteOffService(UnWriteOffLog unWriteOffLog, Set<String> businessInfos,
                                 Map<Long, WriteOffTypeConfig> wfTypeMap, boolean isChargeOff, boolean isAsyn) {
        // The copy follows the incoming set's iteration order, so which business info comes first
        // depends on the set implementation.
        this.businessInfos = new ArrayList<>(businessInfos);
        this.wfTypeMap = wfTypeMap;
        this.isChargeOff = isChargeOff;
        this.isAsyn = isAsyn;
        this.unWriteOffLog = unWriteOffLog;
    }

    /**
     * Groups every AutoBillConf from all requests by bill type and dispatches one deletion task
     * per bill type. Example: configs of types A, B, A give two tasks, with A carrying two
     * AutoBilParam entries.
     */
    public void deleteAutoGeneBillService(List<DeleteAutoBill> autoBills) {
        Map<String, List<AutoBilParam>> map = new HashMap<>(16);
        for (DeleteAutoBill autoBill : autoBills) {
            List<AutoBillConf> autoBillConfigs = autoBill.getAutoBillConfigs();
            for (AutoBillConf billConf : autoBillConfigs) {
                String billType = billConf.getBillType();
                AutoBilParam bilParam = new AutoBilParam(billType,
                        billConf.getWfTypeId(), billConf.getId());
                List<AutoBilParam> params = map.get(billType);
                // Get-or-create of the per-type list; the put that follows is harmless for a list
                // already in the map.
                if (params == null) {
                    params = new ArrayList<>(16);
                }
                params.add(bilParam);
                map.put(billType, params);
            }

        }
        for (Map.Entry<String, List<AutoBilParam>> autoBill : map.entrySet()) {
            String billKey = autoBill.getKey();
            BackWfParam commonParam = new BackWfParam();
            commonParam.setBillNumber(billKey);
            commonParam.setAutoBilParams(autoBill.getValue());
            String taskName = ResManager.loadKDString("核销模型自动生成单据反核销处理", "KdtxUnWriteOffService_0", "mpscmm-mscommon-writeoff");
            // The task entry is created before execute so the param sent to the service already
            // carries its task id.
            Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName, "msmod_backwf_autobill_delete",
                    "AutoGenerateBillDeleteService", businessInfos.get(0), commonParam);
            commonParam.setTaskId(taskId);
            try {
                ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_autobill_delete", "mpscmm", "mscommon", "AutoGenerateBillDeleteService", businessInfos, businessInfos.get(0), commonParam, isAsyn);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                // Tasks already dispatched for earlier bill types are not undone here; only the
                // remaining types are skipped.
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }

    }

    /**
     * The outer map is keyed by database route, and each value is handed to the writeback service
     * as is. A null or empty map returns without touching recordMap. The records are filtered and
     * serialized once, and the same serialized map is shared by every route's task.
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> map, Map<Long, List<DynamicObject>> recordMap) {
        if (MapUtils.isEmpty(map)) {
            return;
        }
        // Only write-off types claimed by an end-writeback plugin keep their records for
        // writeback.
        recordMap = dealRecordWithEndWriteBack(recordMap);
        Map<String, String[]> recordSerMap = resolveRecordMap(recordMap);
        for (Map.Entry<String, Map<String, List<Object[]>>> sqlBuilderEntry : map.entrySet()) {
            BackWfParam commonParam = new BackWfParam();
            String dbRout = sqlBuilderEntry.getKey();
            commonParam.setDbRout(dbRout);
            commonParam.setParam(sqlBuilderEntry.getValue());
            commonParam.setSelectFields(selectFields);
            commonParam.setRecordMap(recordSerMap);
            commonParam.setChargeOff(isChargeOff);
            String taskName = ResManager.loadKDString("反核销反写原始单据：{0}", "KdtxUnWriteOffService_1", "mpscmm-mscommon-writeoff", dbRout);
            Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName, "msmod_backwf_writeback", "ReWfBackWriteService", businessInfos.get(0), commonParam);
            commonParam.setTaskId(taskId);
            try {
                // The route key is passed as the routing argument, so each task runs against the
                // database of its own group.
                ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_writeback", "mpscmm", "mscommon", dbRout, "ReWfBackWriteService", businessInfos, commonParam, businessInfos.get(0), isAsyn);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }

    /**
     * Keeps an entry only if at least one IUnWfEndWriteBackPlugin lists its type id. The break
     * stops after the first match, so no entry is put twice. Example: plugins declaring types {1,
     * 2} and records for {1, 3} keep only type 1.
     */
    private Map<Long, List<DynamicObject>> dealRecordWithEndWriteBack(Map<Long, List<DynamicObject>> recordMap) {
        Map<Long, List<DynamicObject>> newRecordMap = new HashMap<>(recordMap.size());

        List<IUnWfEndWriteBackPlugin> endWriteBackPluginList = UnWfPluginFactory.getAllEndWriteBackPlugins(null);
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            for (IUnWfEndWriteBackPlugin endWriteBackPlugin : endWriteBackPluginList) {
                if (endWriteBackPlugin.getWriteOffTypeIds().contains(wfTypeId)) {
                    newRecordMap.put(entry.getKey(), entry.getValue());
                    break;
                }
            }
        }
        return newRecordMap;
    }

    /**
     * Dispatches one task per plugin per write-off type. Each task carries the plugin class name,
     * the type id and the primary keys of that type's records. The bill number comes from the
     * first record's entity name, so each list must be non-empty whenever the type has plugins.
     */
    public void kdtxUnWfPlugin(Map<Long, List<DynamicObject>> recordMap) {
        UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
        for (Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            Long wfTypeId = record.getKey();
            List<DynamicObject> recordList = record.getValue();
            for (IKdtxUnWfPlugin plugin : unWfPluginExtFactory.kdtxBackWfPlugin(wfTypeId)) {
                BackWfParam commonParam = new BackWfParam();
                // The id list is rebuilt for each plugin, but it is the same for every plugin of
                // one type.
                List<Object> ids = recordList.stream().map(dynamicObject -> dynamicObject.getPkValue()).collect(Collectors.toList());
                commonParam.setBillNumber(recordList.get(0).getDataEntityType().getName());
                commonParam.setValue(plugin.getClass().getName());
                commonParam.setTypeId(wfTypeId);
                commonParam.setRecordIds(ids);
                String taskName = ResManager.loadKDString("反核销最终一致性插件：{0}", "KdtxUnWriteOffService_2", "mpscmm-mscommon-writeoff", plugin.getClass().getSimpleName());
                Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName, "msmod_backwf_plugin", "BackWfPluginService", businessInfos.get(0), commonParam);
                commonParam.setTaskId(taskId);
                try {
                    // Unlike the other dispatches, this one uses the fixed route "scm" rather than
                    // a route taken from the data.
                    ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_plugin", "mpscmm", "mscommon", "scm", "BackWfPluginService", businessInfos, commonParam, businessInfos.get(0), isAsyn);
                } catch (Exception e) {
                    logger.error("调用最终一致性失败。", e);
                    throw new KDBizException(EngineLang.kdtxCallFail(e));
                }
            }
        }
    }

    /**
     * Serializes each non-empty record list under the key "typeId#entityName". Example: type 5
     * with records of entity X is stored under "5#X". The entity name is read from the first
     * record only.
     */
    private Map<String, String[]> resolveRecordMap(Map<Long, List<DynamicObject>> recordMap) {
        Map<String, String[]> recordSerMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> recordList = entry.getValue();
            if (recordList.isEmpty()) {
                continue;
            }
            DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
            String[] serializes = DynamicSerializeHelper.serializeTwo(records);
            String key = wfTypeId + "#" + records[0].getDataEntityType().getName();
            recordSerMap.put(key, serializes);
        }
        return recordSerMap;
    }

    public void kdtxDeleteWriteOffRecord(Map<Long, List<DynamicObject>> recordMap) {
        // Plain deletion path: no parameter map is supplied.
        wfRecordDeal(recordMap, null);
    }

    /**
     * Charge-off path: paramMap reaches the task only when the service was built with isChargeOff
     * true.
     */
    public void kdtxCaWriteOffRecord(Map<Long, List<DynamicObject>> recordMap, Map<String, Object> paramMap) {
        wfRecordDeal(recordMap, paramMap);
    }

    /**
     * One deletion task per write-off type. Each task carries the type's record number, the
     * primary keys, the seq locks and, for charge-off, the parameter map.
     */
    private void wfRecordDeal(Map<Long, List<DynamicObject>> recordMap, Map<String, Object> paramMap) {
        for (Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            Long wfTypeId = record.getKey();
            BackWfParam commonParam = new BackWfParam();
            // The config lookup runs before the empty-list check, so even a type with no records
            // needs an entry in wfTypeMap.
            WriteOffTypeConfig writeOffTypeConfig = wfTypeMap.get(wfTypeId);
            commonParam.setBillNumber(writeOffTypeConfig.getRecordNum());
            List<DynamicObject> recordList = record.getValue();
            if (CollectionUtils.isEmpty(recordList)) {
                continue;
            }
            List<Object> ids = recordList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());

            // The first record's DB route key decides which database the deletion task runs on.
            String dbRouteKey = recordList.get(0).getDataEntityType().getDBRouteKey();

            commonParam.setTypeId(wfTypeId);
            commonParam.setRecordIds(ids);
            commonParam.setWfRecordSeqLocks(getWfRecordSeqLocks());
            // When not charging off, the chargeOff flag and paramMap are left at BackWfParam's
            // defaults.
            if (isChargeOff) {
                commonParam.setChargeOff(true);
                commonParam.setParamMap(paramMap);
            }
            String taskName = ResManager.loadKDString("反核销删除核销记录：{0}", "KdtxUnWriteOffService_3", "mpscmm-mscommon-writeoff", writeOffTypeConfig.getName());
            Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName, "msmod_backwf_record_delete", "WriteOffRecordDeleteService", businessInfos.get(0), commonParam);
            commonParam.setTaskId(taskId);
            try {
                ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_record_delete", "mpscmm", "mscommon", dbRouteKey, "WriteOffRecordDeleteService", businessInfos, commonParam, businessInfos.get(0), isAsyn);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }

    public void setWfRecordSeqLocks(Set<String> wfRecordSeqLocks) {
        // Stores the given set reference itself, and that same set is handed to every later
        // deletion task.
        this.wfRecordSeqLocks = wfRecordSeqLocks;
    }

    public Set<String> getWfRecordSeqLocks() {
        return wfRecordSeqLocks;
    }


    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
