/*
 * Records, persists and checks fee-share snapshot rows, each holding a quantity shared against one
 * bill header or entry field. addSnapShot builds unsaved snapshot records and adds their
 * quantities up in memory, loadSnapShootMap reads summed persisted quantities, and getFeeShareQty
 * adds both together under one composite key. saveWfSnapShoot, updateSnapShootStatus and
 * deleteSnapShoots act on the records gathered by addSnapShot, each in its own new transaction.
 * checkPass must run inside a transaction. It recomputes each snapshotted bill value, by a formula
 * over queried fields or by a calculation plugin, joins it with the summed persisted snapshot
 * quantities, and returns the rows where the snapshots exceed the bill value in absolute terms.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareColumnConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTypeContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.common.consts.WfSnapShootConst;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 分摊快照上下文
 * 1.存储工作流快照数据、加载工作流快照数据
 * 2.校验分摊金额是否合法
 */
public class FeeShareSnapshotContext extends AbstractFeeShareTypeContext implements IFeeShareQtyHolder {
    private static final Log logger = LogFactory.getLog(FeeShareTypeContext.class);
    /**
     * Moves a snapshot row from status 'A', which addSnapShot sets on new records, to 'B'. It is
     * run as a batch with one id per parameter row.
     */
    private static final String UPDATESTATUSSQL = "update t_msmod_wf_sp set fstatus = 'B' where fid = ?";
    /**
     * Resolved once, when the class loads, from the snapshot entity's metadata. Only the batch
     * status update uses it.
     */
    private static DBRoute SP_DBRoute = new DBRoute(MetadataServiceHelper.getDataEntityType(WfSnapShootConst.ENTITY).getDBRouteKey());

    /**
     * Unsaved snapshot records created by addSnapShot. saveWfSnapShoot persists them and checkPass
     * inspects them. None of these collections is ever cleared.
     */
    private Set<DynamicObject> snapShoots = new HashSet<>(8);
    /**
     * Ids of the records in snapShoots, used by the delete and status-update methods.
     */
    private Set<Long> snapShootIds = new HashSet<>(8);
    /**
     * The same ids grouped by the DB route key of each source bill's entity type, not of the
     * snapshot entity.
     */
    private Map<String, Set<Long>> snapShootIdMap = new HashMap<>(8);

    /**
     * Quantities added through addSnapShot in this context, summed per buildSnapShotKey key.
     */
    private Map<String, BigDecimal> snapShootWfQtyMap = new HashMap<>(16);
    /**
     * Persisted quantities per buildSnapShotKey key, as summed by loadSnapShootData.
     */
    private Map<String, BigDecimal> loadSnapShootWfQtyMap = new HashMap<>(16);

    public FeeShareSnapshotContext(FeeShareTypeConfig typeConfig) {
        super(typeConfig);
    }

    /**
     * Clears the loaded quantities once and then loads every entity in turn. The entity is part of
     * each key, so results for different entities sit side by side.
     */
    public void loadSnapShootMap(Map<String, List<Object>> entityids) {
        loadSnapShootWfQtyMap.clear();
        for (Map.Entry<String, List<Object>> entityId : entityids.entrySet()) {
            loadSnapShootData(entityId.getValue(), entityId.getKey());
        }
    }

    /**
     * Single-entity form: clears earlier loaded quantities before loading.
     */
    public void loadSnapShootMap(Collection<Object> ids, String entityName) {
        loadSnapShootWfQtyMap.clear();
        loadSnapShootData(ids, entityName);
    }

    /**
     * The filter uses only bill id and form, so persisted rows of every status are included. Rows
     * are grouped per form, bill, entry sign, entry and field, and their quantities are summed.
     */
    private void loadSnapShootData(Collection<Object> ids, String entityName) {
        QFilter spFilter = new QFilter("verifybillid", "in", ids);
        spFilter.and("verifyform", "=", entityName);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), WfSnapShootConst.ENTITY,
                "verifyform,verifybillid,verifyentrysign,verifybilleid,verifyfield,verifyqty",
                spFilter.toArray(), null)
                .groupBy(new String[]{"verifyform", "verifybillid", "verifyentrysign", "verifybilleid", "verifyfield"})
                .sum("verifyqty").finish()) {
            for (Row row : dataSet) {
                String veriform = row.getString("verifyform");
                Long verifybillid = row.getLong("verifybillid");
                String verifyentrysign = row.getString("verifyentrysign");
                Long verifybilleid = row.getLong("verifybilleid");
                String verifyfield = row.getString("verifyfield");
                BigDecimal verifyqty = row.getBigDecimal("verifyqty");
                // Stored rows already hold " " and 0 for header snapshots, so these keys match the
                // ones addSnapShot and getFeeShareQty build.
                String spKey = buildSnapShotKey(verifyfield, verifybillid, veriform, verifybilleid, verifyentrysign);
                // The grouping makes each key unique within one query, so put never merges two
                // groups.
                loadSnapShootWfQtyMap.put(spKey, verifyqty);
            }
        }
    }

    public void addSnapShots(Collection<FeeShareObjectBase> writeOffObjects) {
        for (FeeShareObjectBase writeOffObjectBase : writeOffObjects) {
            addSnapShot(writeOffObjectBase);
        }
    }

    /**
     * Bill and entry primary keys must be Long; the casts throw otherwise.
     */
    public void addSnapShot(FeeShareObjectBase feeShareObject) {
        Long billid = (Long) feeShareObject.getBillPk();
        MainEntityType wfBillEntityType = feeShareObject.getWFBillEntityType();
        String entity = feeShareObject.getWFBillEntityName();
        Long entryid = (Long) feeShareObject.getPkValue();
        String entrysign = feeShareObject.getMainFieldEntityType().getName();
        // A header-level object is one whose main field's entity type is the bill entity itself.
        // It is stored with entry sign " " and entry id 0, the same normalisation getFeeShareQty
        // applies, so lookups line up.
        boolean isHead = entity.equals(entrysign);
        if (isHead) {
            entrysign = " ";
            entryid = 0L;
        }
        // The bill config is looked up by the workflow bill entity's primary key. For share-assist
        // bills no snapshot and no quantity are recorded at all.
        FeeShareBillConfig writeOffBillConfig = this.getTypeConfig().getBillConfigsById((Long) feeShareObject.getWfBillEntity().getPkValue());
        if (writeOffBillConfig.isShareAssist()) {
            return;
        }
        FeeShareColumnConfig writeOffColumnConfig = writeOffBillConfig.getWriteOffColumnConfig();
        // Value method "C" means the shared value is computed by a plugin. The plugin's class name
        // is stored as the field, and checkPass later turns it back into a plugin through
        // FsPluginExtFactory.
        boolean isplugin = "C".equals(writeOffColumnConfig.getValueMethod());
        String verifyField = feeShareObject.getPrimaryColumn();
        if (isplugin) {
            verifyField = writeOffColumnConfig.mainFieldCalClass().getClass().getName();
        }
        DynamicObject snapShoot = BusinessDataServiceHelper.newDynamicObject(WfSnapShootConst.ENTITY);
        // A new id is drawn from the snapshot table sequence, so every call creates a distinct
        // record, even for a repeated key.
        Long id = DB.genLongId(WfSnapShootConst.TABLE);
        snapShoot.set("id", id);
        snapShoot.set(WfSnapShootConst.STATUS, "A");
        snapShoot.set(WfSnapShootConst.EXETIME, TimeServiceHelper.now());
        snapShoot.set(WfSnapShootConst.VERIFYFORM, entity);
        snapShoot.set(WfSnapShootConst.VERIFYBILLID, billid);
        snapShoot.set(WfSnapShootConst.VERIFYENTRYSIGN, entrysign);
        snapShoot.set(WfSnapShootConst.VERIFYBILLENTRYID, entryid);
        snapShoot.set(WfSnapShootConst.ISPLUGIN, isplugin);
        snapShoot.set(WfSnapShootConst.VERIFYFIELD, verifyField);
        snapShoot.set(WfSnapShootConst.VERIFYQTY, feeShareObject.getFeeShareNumber());

        // Repeated calls for the same key accumulate. For example, sharing 30 and then 20 on one
        // entry field leaves 50 in snapShootWfQtyMap, spread over two records.
        String snapShootKey = buildSnapShotKey(verifyField, billid, entity, entryid, entrysign);
        BigDecimal snapShootWfQty = snapShootWfQtyMap.get(snapShootKey);
        if (snapShootWfQty != null) {
            snapShootWfQty = snapShootWfQty.add(feeShareObject.getFeeShareNumber());
        } else {
            snapShootWfQty = feeShareObject.getFeeShareNumber();
        }
        snapShootWfQtyMap.put(snapShootKey, snapShootWfQty);

        snapShoots.add(snapShoot);
        snapShootIds.add(id);
        // Ids are also grouped under the bill entity type's route key, for callers of
        // getSnapShootIdMap.
        Set<Long> ids = snapShootIdMap.computeIfAbsent(wfBillEntityType.getDBRouteKey(), (k) -> {
            return new HashSet<>();
        });
        ids.add(id);
    }

    /**
     * 删除快照
     */
    public void deleteSnapShoots() {
        // Nothing is deleted when no snapshot was added in this context.
        if (snapShootIds.isEmpty()) {
            return;
        }
        // The delete runs in a new transaction, so it commits or rolls back apart from any
        // surrounding transaction. The in-memory records and ids stay as they are.
        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(WfSnapShootConst.ENTITY), snapShootIds.toArray());
        }
    }

    public void updateSnapShootStatus() {
        if (snapShootIds.isEmpty()) {
            return;
        }
        // Each parameter array binds the single placeholder in UPDATESTATUSSQL.
        List<Object[]> params = new ArrayList<>(8);
        for (Long snapShootId : snapShootIds) {
            params.add(new Object[]{snapShootId});
        }
        try (TXHandle tx = TX.requiresNew()) {
            // 批量更新快照状态
            DB.executeBatch(SP_DBRoute, UPDATESTATUSSQL, params);
        }
    }

    /**
     * 保存快照
     */
    public void saveWfSnapShoot() {
        if (snapShoots.isEmpty()) {
            return;
        }
        // Persisted in a separate new transaction, independent of the caller's. An empty set
        // writes nothing.
        try (TXHandle txHandle = TX.requiresNew()) {
            SaveServiceHelper.save(snapShoots.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The main column's write-off field key serves as the snapshot field part of the key.
     */
    public BigDecimal getFeeShareQty(FeeShareObject feeShareObj) {
        String snapShotKey = feeShareObj.getMainColumn().getWriteOffFieldKey();
        return this.getFeeShareQty(feeShareObj.getFeeShareObjectBase(), snapShotKey);
    }

    /**
     * 获取快照的分摊金额
     */
    private BigDecimal getFeeShareQty(FeeShareObjectBase baseObj, String snapFieldKey) {
        Long billid = (Long) baseObj.getBillPk();
        String entity = baseObj.getWFBillEntityName();
        Long entryid = (Long) baseObj.getPkValue();
        String entrysign = baseObj.getMainFieldEntityType().getName();
        // The header normalisation matches addSnapShot's, otherwise header quantities would never
        // be found.
        boolean isHead = entity.equals(entrysign);
        if (isHead) {
            entrysign = " ";
            entryid = 0L;
        }
        // The result is the unsaved total plus the loaded total. For example, 50 added in this
        // context and 30 loaded give 80, and a key found in neither map gives ZERO.
        String snapShootKey = buildSnapShotKey(snapFieldKey, billid, entity, entryid, entrysign);
        BigDecimal writeOffQty = BigDecimal.ZERO;
        BigDecimal unsavedQty = snapShootWfQtyMap.get(snapShootKey);
        if (unsavedQty != null) {
            writeOffQty = writeOffQty.add(unsavedQty);
        }
        BigDecimal loadedQty = loadSnapShootWfQtyMap.get(snapShootKey);
        if (loadedQty != null) {
            writeOffQty = writeOffQty.add(loadedQty);
        }
        return writeOffQty;
    }

    /**
     * Reads loaded quantities only. For header rows the caller must pass entry sign " " and entry
     * id 0 to match the stored keys. A missing key gives ZERO.
     */
    public BigDecimal getSnapShotValue(String snapFieldKey, Long billid, String entity, Long entryid, String entrysign) {
        String key = buildSnapShotKey(snapFieldKey, billid, entity, entryid, entrysign);
        BigDecimal result = loadSnapShootWfQtyMap.get(key);
        return result == null ? BigDecimal.ZERO : result;
    }

    public List<WriteOffOverCheckResult> checkPass() {
        // Throws a KDBizException when no transaction is active.
        checkWriteOffTx();
        // 分摊主键字段
        Map<String, Set<Long>> entityField2BillIds = new HashMap<>(16);
        Map<String, Set<Long>> entityField2BillEntryIds = new HashMap<>(16);
        Map<String, String> entrySignMap = new HashMap<>(16);
        // 分摊字段计算插件
        Set<DynamicObject> isPluginSPs = new HashSet<>(16);
        Map<String, Set<String>> queryFieldMap = new HashMap<>(16);
        Map<String, IWriteOffMainFieldCalPlugin> mainFieldCals = new HashMap<>(16);
        Map<String, Set<Long>> entity2isPluginIdMap = new HashMap<>(16);
        Set<Long> verifybillids = new HashSet<>(16);
        Set<Long> verifybilleids = new HashSet<>(16);
        Set<String> entitys = new HashSet<>(16);
        Set<String> keys = new HashSet<>(16);
        for (DynamicObject snapShoot : snapShoots) {
            String entitykey = snapShoot.getString(WfSnapShootConst.VERIFYFORM);
            String verifyfield = snapShoot.getString(WfSnapShootConst.VERIFYFIELD);
            Long billid = snapShoot.getLong(WfSnapShootConst.VERIFYBILLID);
            Long billEntryid = snapShoot.getLong(WfSnapShootConst.VERIFYBILLENTRYID);
            String entrySign = snapShoot.getString(WfSnapShootConst.VERIFYENTRYSIGN);
            boolean isplugin = snapShoot.getBoolean(WfSnapShootConst.ISPLUGIN);
            entitys.add(entitykey);
            verifybillids.add(billid);
            verifybilleids.add(billEntryid);
            // A separator-less composite of form, bill, entry and field. getCheckSPDS rebuilds the
            // same string to keep only persisted rows for these exact combinations.
            keys.add(entitykey + billid + billEntryid + verifyfield);
            if (isplugin) {
                isPluginSPs.add(snapShoot);
                Set<Long> billIds = entity2isPluginIdMap.computeIfAbsent(entitykey, (k) -> {
                    return new HashSet<>(16);
                });
                billIds.add(billid);
                // A plugin is resolved once per entity and field. The fields it needs, plus the
                // bill id and the entry id when the plugin names an entry, are merged into that
                // entity's query field set.
                IWriteOffMainFieldCalPlugin mainFieldCalClass = mainFieldCals.get(entitykey + verifyfield);
                if (mainFieldCalClass == null) {
                    mainFieldCalClass = FsPluginExtFactory.getWfMainFiledPlugin(verifyfield);
                    if (mainFieldCalClass != null) {
                        List<String> fields = new ArrayList<>(16);
                        fields.add("id");
                        String entryKey = mainFieldCalClass.mainFieldEntry();
                        if (StringUtils.isNotEmpty(entryKey)) {
                            fields.add(entryKey + ".id");
                        }
                        fields.addAll(mainFieldCalClass.calNeedFields());
                        MapUtils.mapGetSetValue(queryFieldMap, entitykey).addAll(fields);
                        mainFieldCals.put(entitykey + verifyfield, mainFieldCalClass);
                    }
                }
            } else {
                String key = entitykey + "#" + verifyfield;
                Set<Long> billIds = entityField2BillIds.computeIfAbsent(key, (k) -> {
                    return new HashSet<>(16);
                });
                Set<Long> billEntryIds = entityField2BillEntryIds.computeIfAbsent(key, (k) -> {
                    return new HashSet<>(16);
                });
                billIds.add(billid);
                billEntryIds.add(billEntryid);
                // The entry sign is recorded per group key; the last snapshot seen for the key
                // wins.
                entrySignMap.put(key, entrySign);
            }
        }
        DataSet spDS = this.getCheckSPDS(entitys, verifybillids, verifybilleids, keys);
        if (spDS == null) {
            return Collections.emptyList();
        }
        // This is null when there are no plugin snapshots. getCheckBillDS then starts from the
        // formula-based data sets alone.
        DataSet bill = getCheckBillDSByPlugin(isPluginSPs, entity2isPluginIdMap, mainFieldCals, queryFieldMap);
        DataSet billDS = this.getCheckBillDS(entityField2BillIds, entityField2BillEntryIds, entrySignMap, bill);
        if (billDS == null) {
            return Collections.emptyList();
        }
        // Forces entryid to LONG before it serves as a join key against the long verifybilleid
        // column.
        billDS.updateField("entryid", "LONG(entryid)");

        // The inner join keeps only bill values that have persisted snapshot totals for the same
        // bill, entry and group, and vice versa.
        DataSet dataSet = billDS.join(spDS, JoinType.INNER)
                .on("id", "verifybillid")
                .on("entryid", "verifybilleid")
                .on("groupno", "groupno")
                .select(new String[]{"id", "entryid", "groupno", "qty"},
                        new String[]{"verifyqty"})
                .finish();
        // Keeps rows where the snapshot total is larger than the bill value in magnitude. For
        // example, qty 100 with verifyqty 120 gives -20 and is reported, while qty -100 with
        // verifyqty 80 gives 20 and passes.
        dataSet = dataSet.where("abs(qty)-abs(verifyqty) < 0");
        Map<String, WriteOffOverCheckResult> results = new HashMap<>(16);
        for (Row row : dataSet) {
            String groupno = row.getString("groupno");
            Long id = row.getLong("id");
            Long entryid = row.getLong("entryid");
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal verifyqty = row.getBigDecimal("verifyqty");
            WriteOffOverCheckResult result = new WriteOffOverCheckResult(groupno,
                    entryid, id, qty, verifyqty);
            // Results with the same buildKey collapse into one entry.
            results.put(result.buildKey(), result);
        }
        // Over-shared keys are logged and returned; an empty list means every checked value is
        // covered.
        if (!results.isEmpty()) {
            logger.error("分摊反写超额：" + results.keySet());
            return new ArrayList<>(results.values());
        }
        return Collections.emptyList();
    }

    private void checkWriteOffTx() {
        if (!TX.inTX()) {
            throw new KDBizException(ResManager.loadKDString("分摊服务必需在事务内注册。", "WfSnapShootHolder_5", "mpscmm-mscommon-feeshare"));
        }
    }


    // verifybillid,verifybilleid,groupno,verifyqty
    private DataSet getCheckSPDS(Set<String> entitys, Set<Long> verifybillids, Set<Long> verifybilleids, Set<String> keys) {
        // The three independent "in" filters can match rows from other combinations too. The keys
        // set narrows the rows to the exact ones being checked.
        QFilter spFilter = new QFilter("verifyform", "in", entitys);
        spFilter.and("verifybillid", "in", verifybillids);
        spFilter.and("verifybilleid", "in", verifybilleids);
        try (DataSet spDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), WfSnapShootConst.ENTITY,
                "verifyform,verifybillid,verifybilleid,verifyfield,verifyqty",
                spFilter.toArray(), null)) {
            // This schema matches the bill side of the join: bill id, entry id, group number and
            // the summed quantity.
            RowMeta rowMeta = new RowMeta(
                    new Field[]{
                            new Field("verifybillid", DataType.LongType),
                            new Field("verifybilleid", DataType.LongType),
                            new Field("groupno", DataType.StringType),
                            new Field("verifyqty", DataType.BigDecimalType),
                    });
            DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
            for (Row row : spDataSet) {
                Long verifybillid = row.getLong("verifybillid");
                Long verifybilleid = row.getLong("verifybilleid");
                String entity = row.getString("verifyform");
                String verifyfield = row.getString("verifyfield");
                BigDecimal verifyqty = row.getBigDecimal("verifyqty");
                // groupno is rebuilt as "entity#field", the same label the bill data sets carry,
                // so the join can match on it.
                if (keys.contains(entity + verifybillid + verifybilleid + verifyfield)) {
                    builder.append(new Object[]{verifybillid, verifybilleid, entity + "#" +
                            verifyfield, verifyqty});
                }
            }
            // Quantities are summed per bill, entry and group. The builder has already copied the
            // rows, so closing the query result afterwards is fine.
            return builder.build().groupBy(new String[]{"verifybillid", "verifybilleid", "groupno"})
                    .sum("verifyqty").finish();
        }
    }


    private DataSet getCheckBillDSByPlugin(Set<DynamicObject> isPluginSPs, Map<String, Set<Long>> entity2isPluginIdMap,
                                           Map<String, IWriteOffMainFieldCalPlugin> mainFieldCals, Map<String, Set<String>> queryFieldMap) {
        if (isPluginSPs == null || isPluginSPs.isEmpty()) {
            return null;
        }
        // Each entity's bills are loaded once, with the merged field set, and indexed as
        // "entity#id".
        Map<String, DynamicObject> infoMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : entity2isPluginIdMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> ids = entry.getValue();
            Set<String> selectFields = queryFieldMap.get(entity);
            DynamicObject[] infos = BusinessDataServiceHelper.load(entity, String.join(",", selectFields), new QFilter("id", "in", ids).toArray());
            for (DynamicObject info : infos) {
                Long id = info.getLong("id");
                infoMap.put(entity + "#" + id, info);
            }
        }
        RowMeta rowMeta = new RowMeta(
                new Field[]{
                        new Field("id", DataType.LongType),
                        new Field("entryid", DataType.LongType),
                        new Field("groupno", DataType.StringType),
                        new Field("qty", DataType.BigDecimalType),
                });
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (DynamicObject snapShoot : isPluginSPs) {
            String entitykey = snapShoot.getString(WfSnapShootConst.VERIFYFORM);
            String verifyfield = snapShoot.getString(WfSnapShootConst.VERIFYFIELD);
            Long billid = snapShoot.getLong(WfSnapShootConst.VERIFYBILLID);
            Long billEntryid = snapShoot.getLong(WfSnapShootConst.VERIFYBILLENTRYID);
            String entrySign = snapShoot.getString(WfSnapShootConst.VERIFYENTRYSIGN);
            DynamicObject info = infoMap.get(entitykey + "#" + billid);
            if (info == null) {
                continue;
            }
            IWriteOffMainFieldCalPlugin mainFieldCalClass = mainFieldCals.get(entitykey + verifyfield);
            BigDecimal value = null;
            // Header snapshots carry " ", which is blank, so the plugin is applied to the whole
            // bill. Otherwise the plugin runs on the entry row whose id matches, and that value is
            // scaled to 10 decimals with HALF_UP.
            if (StringUtils.isBlank(entrySign)) {
                value = mainFieldCalClass.mainFieldCal(info);
            } else {
                DynamicObjectCollection entry = info.getDynamicObjectCollection(entrySign);
                for (DynamicObject entryRow : entry) {
                    Long id = entryRow.getLong("id");
                    if (id.compareTo(billEntryid) == 0) {
                        value = mainFieldCalClass.mainFieldCal(entryRow).setScale(10, RoundingMode.HALF_UP);
                    }
                }
            }
            // A snapshot whose bill or entry row was not loaded adds no row here, so the inner
            // join in checkPass drops it from the check.
            if (value == null) {
                continue;
            }
            builder.append(new Object[]{
                    billid, billEntryid, entitykey + "#" + verifyfield, value
            });
        }
        return builder.build();
    }

    // groupno,id,entryid,qty
    private DataSet getCheckBillDS(Map<String, Set<Long>> entityField2BillIds,
                                   Map<String, Set<Long>> entityField2BillEntryIds, Map<String, String> entrySignMap,
                                   DataSet bill) {
        // Every group key needs its own query. The first data set, or the plugin data set when one
        // exists, becomes the base, and the rest are unioned onto it.
        List<DataSet> bills = new ArrayList<>(16);
        for (Map.Entry<String, Set<Long>> entry : entityField2BillIds.entrySet()) {
            String key = entry.getKey();
            Set<Long> billIds = entry.getValue();
            Set<Long> entryids = entityField2BillEntryIds.get(key);
            String entrySign = entrySignMap.get(key);
            // The key is split on "#" back into the entity and the formula expression stored as
            // the snapshot field.
            String[] keys = key.split("#");
            String entity = keys[0];
            String expression = keys[1];
            String[] fields = FormulaEngine.extractVariables(expression);
            String realFields = this.getRealFields(entity, fields);
            String realFieldSelects = StringUtils.isEmpty(realFields) ? "" : "," + realFields;
            String billSelects;
            // Header groups get a constant 0 entry id, to match the 0 stored on header snapshots.
            // Entry groups select the entry id and are also filtered to the snapshotted entries.
            if (StringUtils.isBlank(entrySign)) {
                billSelects = "id," +
                        "0 as entryid," +
                        "'" + key + "' as " +
                        "groupno" + realFieldSelects;
            } else {
                billSelects = "id," +
                        entrySign + ".id as entryid," +
                        "'" + key + "' as " +
                        "groupno" + realFieldSelects;
            }
            QFilter billFilter = new QFilter("id", "in", billIds);
            if (!StringUtils.isBlank(entrySign)) {
                billFilter.and(entrySign + ".id", "in", entryids);
            }
            DataSet billDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                    billSelects, billFilter.toArray(), null);
            billDS = resolveBillDS(billDS, fields, expression);
            if (bill == null) {
                bill = billDS;
            } else {
                bills.add(billDS);
            }
        }
        // Returns null when there is neither a formula group nor plugin data, and checkPass then
        // reports nothing.
        if (bill == null) {
            return null;
        }
        if (!bills.isEmpty()) {
            bill = bill.union(bills.toArray(new DataSet[0]));
        }
        return bill;
    }

    // groupno,id,entryid,qty
    private DataSet resolveBillDS(DataSet billDS, String[] fields, String expression) {
        RowMeta rowMeta = new RowMeta(
                new Field[]{
                        new Field("id", DataType.LongType),
                        new Field("entryid", DataType.LongType),
                        new Field("groupno", DataType.StringType),
                        new Field("qty", DataType.BigDecimalType),
                });
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        // The map is reused for every row and cleared first, so no value from an earlier row leaks
        // into the next evaluation.
        Map<String, Object> params = new HashMap<>(16);
        for (Row row : billDS) {
            params.clear();
            for (String field : fields) {
                params.put(field, row.get(field));
            }
            // Evaluates the expression with the row's field values. For example, "a+b" with a=3
            // and b=4 yields 7. A non-BigDecimal result makes the cast throw.
            BigDecimal qty = (BigDecimal) FormulaEngine.execExcelFormula(expression, params);
            builder.append(new Object[]{
                    row.getLong("id"),
                    row.getLong("entryid"),
                    row.getString("groupno"), qty});
        }
        return builder.build();
    }

    /**
     * Entry fields are selected as "entry.field as field", so the column keeps the bare variable
     * name that resolveBillDS reads. For example, a field qty on entry billentry becomes
     * "billentry.qty as qty". Header or unknown names pass unchanged, and the set drops
     * duplicates.
     */
    private String getRealFields(String entity, String[] fields) {
        Set<String> results = new HashSet<>(16);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        for (String field : fields) {
            IDataEntityProperty dataEntity = entityType.findProperty(field);
            if (dataEntity != null && dataEntity.getParent() instanceof EntryType) {
                results.add(dataEntity.getParent().getName() + "." +
                        field + " as " + field);
            } else {
                results.add(field);
            }
        }

        return String.join(",", results);
    }

    /**
     * The part order is entity#billid#entrysign#entryid#field. For example, a header snapshot on
     * bill 100 of entity "bill" for field "f" gives "bill#100# #0#f". Every writer and reader of
     * the quantity maps goes through this method.
     */
    private String buildSnapShotKey(String snapFieldKey, Long billid, String entity, Long entryid, String entrysign) {
        return entity + "#" + billid + "#" + entrysign +
                "#" + entryid + "#" + snapFieldKey;
    }

    /**
     * Returns the live field itself, not a copy, so the caller's changes show up here.
     */
    public Map<String, Set<Long>> getSnapShootIdMap() {
        return snapShootIdMap;
    }

    /**
     * Returns the live set of unsaved snapshot records.
     */
    public Set<DynamicObject> getSnapShoots() {
        return snapShoots;
    }
}
