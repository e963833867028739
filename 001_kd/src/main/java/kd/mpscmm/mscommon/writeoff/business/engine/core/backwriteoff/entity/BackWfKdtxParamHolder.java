package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.KdtxUnWriteOffService;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.KDTXHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>Description:后台冲销数据缓存</p>
 */
public class BackWfKdtxParamHolder {

    private final static Log logger = LogFactory.getLog(BackWfKdtxParamHolder.class);

    /**
     * 冲销记录模板类型
     */
    private WriteoffTemplateTypeEnum wfRecordTemplateEnum;

    /**
     * Pending SQL keyed by data route key, then by statement text, each statement holding one
     * parameter array per execution; filled by addSql and by the plugin SQL merged in
     * backPluginSql.
     */
    private Map<String, Map<String,List<Object[]>>> sqlListMap = new HashMap(16);

    /**
     * Write-off records grouped by the id of their type config, each list in the order addWfRecord
     * received them.
     */
    private Map<Long, List<DynamicObject>> recordMap = new HashMap(16);

    /**
     * 撤销的记录行要释放的快照数量，key 快照键
     */
    private Map<List<Object>, BigDecimal> snapShotReleases = new HashMap<>(16);

    private List<DeleteAutoBill> deleteAutoBills = new ArrayList(16);

    /**
     * Keys made of entity name, '#' and primary key; for example, a record of entity T with key 7
     * gives T#7. Being a set, it drops repeats, so building the keys again adds nothing.
     */
    private Set<String> businessInfos = new HashSet(16);

    /**
     * Type configs by id, read by backPluginSql; setWfTypeMap replaces the whole map, dropping
     * entries added earlier by addWfType.
     */
    private Map<Long, WriteOffTypeConfig> wfTypeMap = new HashMap<>(8);

    /**
     * Stays null unless setUnWriteOffLog is called, and is passed as is to the service.
     */
    private UnWriteOffLog unWriteOffLog = null;

    private UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();

    private WriteOffParamManager writeOffParamManager;

    /**
     * Only executeKdtx hands this to the service; executeCaKdtx does not use it.
     */
    private String selectFields;

    public BackWfKdtxParamHolder(WriteoffTemplateTypeEnum wfRecordTemplateEnum) {
        this.wfRecordTemplateEnum = wfRecordTemplateEnum;
    }

    /**
     * 数据库事务提交
     */
    public void doKdtx(){
        // Joins a caller's open transaction so every step commits or rolls back with it; otherwise
        // opens a new one that is marked for rollback if any step throws, and the exception still
        // reaches the caller.
        if (TX.inTX()) {
            executeKdtx();
        } else {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    executeKdtx();
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * 执行分布式事务
     */
    private void executeKdtx() {
        long start = System.currentTimeMillis();
        // Business keys are built first because the service receives businessInfos when it is
        // constructed.
        buildBusinessKeys();
        KdtxUnWriteOffService service = new KdtxUnWriteOffService(unWriteOffLog,businessInfos, wfTypeMap,false,false);
        // 向上冲销、删除特殊字段锁
        Set<String> wfSeqLockSet = doWfSeqLock();

        service.setWfRecordSeqLocks(wfSeqLockSet);
        service.setSelectFields(getSelectFields());
        // 在执行分布式事务的时候 被冲销单据的一些插件sql操作。需要在这里提前执行
        backPluginSql();
        // 先删除自动生成的目标单据
        service.deleteAutoGeneBillService(this.deleteAutoBills);
        // 冲销同时，会有一些后台冲销的数据插件，这里需要调用一些方法
        service.kdtxUnWfPlugin(recordMap);
        // 删除冲销记录
        service.kdtxDeleteWriteOffRecord(recordMap);
        // 回写冲销标志，冲销状态
        service.kdtxBackWriteBill(sqlListMap, recordMap);
        // Snapshot quantities registered by addWfRecord are released only after the bill
        // write-back has run.
        WFSnapshotContext.releaseSnapShots(snapShotReleases);

        long end = System.currentTimeMillis();
        logger.info("执行最终一致性接口时间executeKdtx:"+(end-start)+"ms");
    }

    /**
     * 向上冲销、删除特殊字段锁，并获取SEQ数据
     * @return 锁信息
     */
    private Set<String> doWfSeqLock(){
        // Collected into a HashSet, so a record that appears in more than one list is passed for
        // locking once.
        Set<DynamicObject> wfSeqLockSet = new HashSet(16);
        for(Map.Entry<Long, List<DynamicObject>> recordEntities : this.recordMap.entrySet()) {
            wfSeqLockSet.addAll(recordEntities.getValue());
        }
        return KDTXHelper.doWfSeqLock(wfSeqLockSet);
    }

    /**
     * 执行Ca分布式事务
     * @param paramMap
     */
    public void doCaKdtx(Map<String, Object> paramMap){
        logger.info("执行BackWfKdtxParamHolder.doCaKdtx");
        if (TX.inTX()) {
            logger.info("执行BackWfKdtxParamHolder.doCaKdtx.inTx");
            executeCaKdtx(paramMap);
        } else {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    executeCaKdtx(paramMap);
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
        logger.info("执行doCaKdtx完成");
    }

    private void executeCaKdtx(Map<String, Object> paramMap) {
        long start = System.currentTimeMillis();
        buildBusinessKeys();
        // This variant takes no sequence locks and passes true where executeKdtx passes false. It
        // writes bill flags back before handling records, and runs the plugins last.
        KdtxUnWriteOffService service = new KdtxUnWriteOffService(unWriteOffLog,businessInfos, wfTypeMap,true,false);
        // Plugin SQL must be merged before kdtxBackWriteBill reads sqlListMap.
        backPluginSql();
        // 先删除自动生成的目标单据
        service.deleteAutoGeneBillService(this.deleteAutoBills);
        // 回写冲销标志，冲销状态
        service.kdtxBackWriteBill(sqlListMap, recordMap);
        WFSnapshotContext.releaseSnapShots(snapShotReleases);
        // paramMap is used only here, after the snapshots are released.
        service.kdtxCaWriteOffRecord(recordMap,paramMap);
        // 冲销同时，会有一些后台冲销的数据插件，这里需要调用一些方法
        service.kdtxUnWfPlugin(recordMap);
        long end = System.currentTimeMillis();
        logger.info("执行最终一致性接口时间executeCaKdtx:"+(end-start)+"ms");
    }

    /**
     * 构建业务标识（类型#主键）
     */
    private void buildBusinessKeys(){
        // Reads only recordMap, so records must be added before a run; an empty recordMap yields
        // no keys.
        for (Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            List<DynamicObject> recordList = record.getValue();
            for (DynamicObject recordBill : recordList) {
                String recordType = recordBill.getDataEntityType().getName();
                businessInfos.add(recordType + "#" + recordBill.getPkValue());
            }
        }
    }

    /**
     * 收集被冲业务单据上的冲销插件sql，并清空冲销标志
     */
    private void backPluginSql() {
        // 将被冲销单据上的sql语句集合取出来，合并到sqlListMap
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> records = entry.getValue();
            Map<String, Map<String,List<Object[]>>> pluginSqlMap =
                    getUnWfPluginExtFactory().buildBackSql(records, getWfType(wfTypeId));
            // Merges this type's plugin SQL into the shared map before the write-back step runs
            // it; getWfType gives null when no config was registered for the id.
            CommonUtils.buildSqlMap(this.sqlListMap, pluginSqlMap);
            // 将单据上的冲销标志清空
            if (ObjectUtils.isEmpty(records)) {
                continue;
            }
            for (DynamicObject record : records) {
                // The header tag is always cleared; the entry tags cleared depend on the template
                // type, and any other template type leaves entry tags as they are.
                record.set("headwfinfo_tag","");
                DynamicObjectCollection recordEntries = record.getDynamicObjectCollection("entry");
                for (DynamicObject recordEntry : recordEntries) {
                    // Left-right entries carry separate main and assist tags; up-down and
                    // main-assist entries carry one shared tag.
                    if(WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfRecordTemplateEnum){
                        recordEntry.set("mainwfinfo_tag","");
                        recordEntry.set("asswfinfo_tag","");
                    } else if(WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfRecordTemplateEnum
                            || WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfRecordTemplateEnum){
                        recordEntry.set("wfinfo_tag","");
                    }
                }
            }
        }
    }

    /**
     * 添加一个sql
     * @param dbRouteKey 数据中心
     * @param sql
     * @param param sql里的参数
     */
    public void addSql(String dbRouteKey, String sql, Object[] param) {
        // Nested maps are created on first use and put back each time, so a repeated route and
        // statement appends: two calls with one statement and params p1 then p2 leave one entry
        // holding [p1, p2].
        Map<String, List<Object[]>> routeSqlMap = sqlListMap.get(dbRouteKey);
        if (routeSqlMap == null) {
            routeSqlMap = new HashMap<>(16);
        }
        List<Object[]> sqlParams = routeSqlMap.get(sql);
        if (sqlParams == null) {
            sqlParams = new ArrayList<>(16);
        }
        sqlParams.add(param);
        routeSqlMap.put(sql, sqlParams);

        sqlListMap.put(dbRouteKey, routeSqlMap);
    }

    /**
     * 添加一个业务配置表
     * @param typeConfig
     */
    public void addWfType(WriteOffTypeConfig typeConfig) {
        // A second config with the same id replaces the first.
        wfTypeMap.put(typeConfig.getId(),typeConfig);
    }

    /**
     * 添加一个自动生成单据配置信息
     * @param autoBill
     */
    public void addAutoBill(DeleteAutoBill autoBill) {
        deleteAutoBills.add(autoBill);
    }

    /**
     * 添加一个冲销明细，并登记其各行要释放的快照数量
     * @param record
     */
    public void addWfRecord(DynamicObject record, WriteOffTypeConfig config) {
        // Records are grouped by config id, but the config itself is not stored; it must also be
        // added through addWfType so that backPluginSql can find it.
        List<DynamicObject> records = recordMap.get(config.getId());
        if (records == null) {
            records = new ArrayList<>(16);
        }
        records.add(record);
        recordMap.put(config.getId(),records);
        // Each row of the record registers its snapshot release under this config, for a later run
        // to release.
        for (WfRecordRowHelper.RecordRow row : WfRecordRowHelper.getRows(record)) {
            WFSnapshotContext.addRelease(snapShotReleases, config, row);
        }
    }

    /**
     * 根据业务id，获取业务单据配置
     * @param typeId
     * @return 业务单据配置
     */
    private WriteOffTypeConfig getWfType(Long typeId) {
        return wfTypeMap.get(typeId);
    }

    /**
     * The getters return the live collections, so changes made through them are what a later run
     * executes.
     */
    public Map<String, Map<String, List<Object[]>>> getSqlListMap() {
        return sqlListMap;
    }

    public List<DeleteAutoBill> getDeleteAutoBills() {
        return deleteAutoBills;
    }

    public Map<Long, List<DynamicObject>> getRecordMap() {
        return recordMap;
    }

    public UnWfPluginExtFactory getUnWfPluginExtFactory() {
        return unWfPluginExtFactory;
    }

    public BackWfKdtxParamHolder setUnWfPluginExtFactory(UnWfPluginExtFactory unWfPluginExtFactory) {
        this.unWfPluginExtFactory = unWfPluginExtFactory;
        return this;
    }

    public WriteOffParamManager getWriteOffParamManager() {
        return writeOffParamManager;
    }

    public BackWfKdtxParamHolder setWriteOffParamManager(WriteOffParamManager writeOffParamManager) {
        this.writeOffParamManager = writeOffParamManager;
        return this;
    }

    public void setWfTypeMap(Map<Long, WriteOffTypeConfig> wfTypeMap) {
        this.wfTypeMap = wfTypeMap;
    }

    public void setUnWriteOffLog(UnWriteOffLog unWriteOffLog) {
        this.unWriteOffLog = unWriteOffLog;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
