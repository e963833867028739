/*
 * Undoes a fee share by sending its steps through ECServiceHelper.execute under one scene code.
 * Each kind of step has its own subscene and service name: bill write-back, plugin callbacks, and
 * deleting or charging off write-off records. The constructor fixes the business infos, the
 * charge-off flag and the sync or async mode, and every call reads them. Each public method builds
 * one BackFsParam per group and sends one call per group. The first failing call is logged and
 * rethrown as KDBizException, so later groups are not sent. Calls already sent are not rolled back
 * here.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.BackFsParam;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.UnFsPluginExtFactory;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Sends the steps that undo a fee share through the eventual-consistency service
 * (ECServiceHelper): bill write-back, plugin callbacks, and deleting or charging off write-off
 * records. Each call runs synchronously or asynchronously according to isAsyn.
 */
public class KdtxUnFeeShareService {
    private static final Log logger = LogFactory.getLog(KdtxUnFeeShareService.class);
    /**
     * Scene code shared by every call from this class; the subscene and service constants below
     * select which step the call performs.
     */
    private static final String KDTX_RE_FEESHARE_SCENE_CODE = "msmod_backfeeshare";
    private static final String KDTX_RE_FEESHARE_PLUGIN_SUBSCENE_CODE = "msmod_backwf_plugin";
    private static final String KDTX_RE_FEESHARE_DEL_RECORD_SUBSCENE_CODE = "msmod_backwf_record_delete";
    private static final String KDTX_RE_FEESHARE_WRITEBACK_SUBSCENE_CODE = "msmod_backwf_writeback";
    private static final String KDTX_RE_FEESHARE_WRITEBACK_SERVICE = "ReFeeShareWriteBackService";
    private static final String KDTX_RE_FEESHARE_PLUGIN_SERVICE = "ReFeeSharePluginService";
    private static final String KDTX_RE_FEESHARE_DEL_RECORD_SERVICE = "ReFeeShareDelRecordService";
    /**
     * Copied into a list so that get(0) can be passed as the business key on every call; an empty
     * set makes the first execute call fail with IndexOutOfBoundsException.
     */
    private List<String> businessInfos;
    Map<Long, FeeShareTypeConfig> wfTypeMap = new HashMap<>(8);
    /**
     * Read by backBillDeal and wfRecordDeal to mark each param as a charge-off, so it applies to
     * every call made by this instance.
     */
    private boolean isChargeOff = false;
    private boolean isAsyn = false;

    public KdtxUnFeeShareService(Set<String> businessInfos, Map<Long, FeeShareTypeConfig> wfTypeMap, boolean isChargeOff, boolean isAsyn) {
        this.businessInfos = new ArrayList<>(businessInfos);
        this.wfTypeMap = wfTypeMap;
        this.isChargeOff = isChargeOff;
        this.isAsyn = isAsyn;
    }

    /**
     * The outer map key is a database route and the inner map is the write-back payload for that
     * route; recordMap supplies the write-off records that go along with every route.
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> map, Map<Long, List<DynamicObject>> recordMap) {
        this.backBillDeal(map, recordMap);
    }

    /**
     * A null or empty map sends nothing and skips serializing the records. Otherwise the records
     * are serialized once, and that same serialized map is attached to the param of every route.
     */
    private void backBillDeal(Map<String, Map<String, List<Object[]>>> map, Map<Long, List<DynamicObject>> recordMap) {
        if (!MapUtils.isEmpty(map)) {
            Map<String, String[]> recordSerMap = this.resolveRecordMap(recordMap);

            for(Map.Entry<String, Map<String, List<Object[]>>> sqlBuilderEntry : map.entrySet()) {
                BackFsParam commonParam = new BackFsParam();
                String dbRout = sqlBuilderEntry.getKey();
                commonParam.setDbRout(dbRout);
                Map<String, List<Object[]>> value = sqlBuilderEntry.getValue();
                commonParam.setParam(value);
                commonParam.setRecordMap(recordSerMap);
                commonParam.setChargeOff(this.isChargeOff);

                try {
                    // One call per route, sent to that route's database. With two route keys, two
                    // calls go out and each carries only its own inner map.
                    ECServiceHelper.execute(KDTX_RE_FEESHARE_SCENE_CODE, KDTX_RE_FEESHARE_WRITEBACK_SUBSCENE_CODE, "mpscmm", "mscommon", dbRout, KDTX_RE_FEESHARE_WRITEBACK_SERVICE, this.businessInfos, commonParam, this.businessInfos.get(0), this.isAsyn);
                } catch (Exception ex) {
                    // Routes after the failing one are not sent; routes before it were already
                    // handed to the service.
                    logger.error("调用最终一致失败", ex);
                    throw new KDBizException(EngineLang.kdtxCallFail(ex));
                }
            }

        }
    }

    /**
     * For each write-off type id, the factory supplies that type's plugins, and each plugin gets
     * its own call. The call carries the plugin class name, the type id, the record ids and the
     * bill name from the first record, and is always routed to "scm". A type that has plugins but
     * an empty record list fails at recordList.get(0).
     */
    public void kdtxUnWfPlugin(Map<Long, List<DynamicObject>> recordMap) {
        UnFsPluginExtFactory unWfPluginExtFactory = new UnFsPluginExtFactory();

        for(Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            Long wfTypeId = record.getKey();
            List<DynamicObject> recordList = record.getValue();
            List<IKdtxUnWfPlugin> iKdtxUnWfPlugins = unWfPluginExtFactory.kdtxBackWfPlugin(wfTypeId);

            for(IKdtxUnWfPlugin plugin : iKdtxUnWfPlugins) {
                BackFsParam commonParam = new BackFsParam();
                // The ids depend only on the type's record list, so every plugin of the same type
                // receives the same id list.
                List<Object> ids = recordList.stream().map((n) -> n.getPkValue()).collect(Collectors.toList());
                commonParam.setBillNumber(recordList.get(0).getDataEntityType().getName());
                commonParam.setValue(plugin.getClass().getName());
                commonParam.setTypeId(wfTypeId);
                commonParam.setRecordIds(ids);

                try {
                    ECServiceHelper.execute(KDTX_RE_FEESHARE_SCENE_CODE, KDTX_RE_FEESHARE_PLUGIN_SUBSCENE_CODE, "mpscmm", "mscommon", "scm", KDTX_RE_FEESHARE_PLUGIN_SERVICE, this.businessInfos, commonParam, this.businessInfos.get(0), this.isAsyn);
                } catch (Exception e) {
                    logger.error("调用最终一致性失败。", e);
                    throw new KDBizException(EngineLang.kdtxCallFail(e));
                }
            }
        }

    }

    /**
     * Builds keys of the form typeId#entityName; for example, type 101 with records of entity
     * billA gives "101#billA". Types with empty lists are left out. Keys cannot collide because
     * each type id appears once in recordMap.
     */
    private Map<String, String[]> resolveRecordMap(Map<Long, List<DynamicObject>> recordMap) {
        Map<String, String[]> recordSerMap = new HashMap<>(16);

        for(Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> recordList = entry.getValue();
            if (!recordList.isEmpty()) {
                DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
                String[] serializes = DynamicSerializeHelper.serializeTwo(records);
                String key = wfTypeId + "#" + records[0].getDataEntityType().getName();
                recordSerMap.put(key, serializes);
            }
        }

        return recordSerMap;
    }

    /**
     * Same path as the charge-off variant, but with no extra parameters.
     */
    public void kdtxDeleteWriteOffRecord(Map<Long, List<DynamicObject>> recordMap) {
        this.wfRecordDeal(recordMap, null);
    }

    /**
     * paramMap is attached only when the instance was built with isChargeOff true; otherwise it is
     * ignored even on this path.
     */
    public void kdtxCaWriteOffRecord(Map<Long, List<DynamicObject>> recordMap, Map<String, Object> paramMap) {
        this.wfRecordDeal(recordMap, paramMap);
    }

    /**
     * One call per write-off type. The call targets the record bill named in the type's
     * writeoffrecordbill field and carries the primary keys of that type's records.
     */
    private void wfRecordDeal(Map<Long, List<DynamicObject>> recordMap, Map<String, Object> paramMap) {
        for(Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            Long wfTypeId = record.getKey();
            // Loads only the writeoffrecordbill field from cache. This runs before the empty
            // check, so even a type with no records must resolve to a loaded object.
            DynamicObject wfType = BusinessDataServiceHelper.loadSingleFromCache(wfTypeId, "msmod_writeofftype", "writeoffrecordbill");
            BackFsParam commonParam = new BackFsParam();
            String wfRecordNum = wfType.getDynamicObject("writeoffrecordbill").getString("number");
            commonParam.setBillNumber(wfRecordNum);
            List<DynamicObject> recordList = record.getValue();
            // A null or empty list sends nothing for that type.
            if (!CollectionUtils.isEmpty(recordList)) {
                List<Object> ids = recordList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                // The route comes from the records' entity type rather than from a caller-supplied
                // key, so every record in the list is assumed to share the first record's route.
                String dbRouteKey = recordList.get(0).getDataEntityType().getDBRouteKey();
                commonParam.setTypeId(wfTypeId);
                commonParam.setRecordIds(ids);
                if (this.isChargeOff) {
                    commonParam.setChargeOff(true);
                    commonParam.setParamMap(paramMap);
                }

                try {
                    ECServiceHelper.execute(KDTX_RE_FEESHARE_SCENE_CODE, KDTX_RE_FEESHARE_DEL_RECORD_SUBSCENE_CODE, "mpscmm", "mscommon", dbRouteKey, KDTX_RE_FEESHARE_DEL_RECORD_SERVICE, this.businessInfos, commonParam, this.businessInfos.get(0), this.isAsyn);
                } catch (Exception ex) {
                    logger.error("调用最终一致失败", ex);
                    throw new KDBizException(EngineLang.kdtxCallFail(ex));
                }
            }
        }

    }

}
