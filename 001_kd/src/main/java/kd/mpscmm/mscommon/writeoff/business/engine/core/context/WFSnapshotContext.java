/*
 * Records how much each write-off adds to a bill's main write-off field as snapshot rows, sums
 * saved snapshots, and checks that the field still covers them. During write-off, addSnapShot
 * builds unsaved status-A rows and adds their quantity to an in-memory total keyed by bill, row
 * and field; saveWfSnapShoot and deleteSnapShoots act on those rows in new transactions, and
 * updateSnapShootStatus marks them B. loadSnapShootMap sums rows already saved for one bill
 * entity, so getWriteOffQty returns saved plus registered quantity. checkPass compares each
 * registered row's current field value with all its saved snapshot quantities, and
 * releaseSnapShots reduces or deletes snapshots when write-offs are undone.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.BillFieldWFMainFieldCal;
import kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.BillFormulaWFMainFieldCal;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WfSnapShootConst;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销快照上下文
 * 1.存储核销快照数据、加载核销快照数据
 * 2.校验核销数量是否超额：单据核销主字段的值不能小于其全部快照数量之和
 */
public class WFSnapshotContext {

    private static final Log logger = LogFactory.getLog(WFSnapshotContext.class);

    /**
     * Marks a saved snapshot as effective (status B).
     */
    private static final String UPDATESTATUSSQL = "update t_msmod_wf_sp set fstatus = 'B' where fid = ?";
    /**
     * Sets the quantity left after a partial release; the first parameter is the new quantity, the
     * second the snapshot id.
     */
    private static final String RELEASESQL = "update t_msmod_wf_sp set fverifyqty = ? where fid = ?";
    /**
     * Removes a snapshot whose whole quantity was released.
     */
    private static final String DELETESQL = "delete from t_msmod_wf_sp where fid = ?";

    /**
     * 取值方式：插件
     */
    private static final String VALUE_METHOD_PLUGIN = "C";

    /**
     * 单据头快照的分录标识
     */
    private static final String HEAD_ENTRY_SIGN = " ";

    /**
     * 核销类型：登记快照时用于取核销单据的主字段；只加载快照时可为null
     */
    private final WriteOffTypeConfig typeConfig;

    /**
     * 本次登记的快照，按登记顺序
     */
    private List<DynamicObject> snapShoots = new ArrayList<>(8);
    /**
     * Ids of registered snapshots; deleteSnapShoots and updateSnapShootStatus act on exactly
     * these.
     */
    private Set<Long> snapShootIds = new HashSet<>(8);
    /**
     * 快照id按核销单据的数据库路由分组
     */
    private Map<String, Set<Long>> snapShootIdMap = new HashMap<>(8);

    /**
     * 本次登记的核销数量，按快照键累加
     */
    private Map<String, BigDecimal> snapShootWfQtyMap = new HashMap<>(16);
    /**
     * 已保存快照的核销数量，按快照键汇总
     */
    private Map<String, BigDecimal> loadSnapShootWfQtyMap = new HashMap<>(16);

    /**
     * addSnapShot and getWriteOffQty resolve the main column through typeConfig, so they need it
     * non-null; loading and checking do not.
     */
    public WFSnapshotContext(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    /**
     * 加载一个单据的已保存快照；替换之前加载的数据
     */
    public void loadSnapShootMap(Collection<Object> ids, String entityName) {
        // Cleared first, so the totals reflect only this call's ids and entity.
        loadSnapShootWfQtyMap.clear();
        loadSnapShootData(ids, entityName);
    }

    private void loadSnapShootData(Collection<Object> ids, String entityName) {
        // No status condition is applied, so both unsaved-then-saved A rows and effective B rows
        // are summed.
        QFilter spFilter = new QFilter(WfSnapShootConst.VERIFYBILLID, "in", ids);
        spFilter.and(WfSnapShootConst.VERIFYFORM, "=", entityName);
        String selectFields = String.join(",", WfSnapShootConst.VERIFYFORM, WfSnapShootConst.VERIFYBILLID,
                WfSnapShootConst.VERIFYENTRYSIGN, WfSnapShootConst.VERIFYBILLENTRYID, WfSnapShootConst.VERIFYFIELD,
                WfSnapShootConst.VERIFYQTY);
        for (DynamicObject row : QueryServiceHelper.query(WfSnapShootConst.ENTITY, selectFields, spFilter.toArray())) {
            // Built from the same five parts as addSnapShot uses, so loaded and registered totals
            // share keys and can be added in getWriteOffQty.
            String spKey = buildSnapShotKey(row.getString(WfSnapShootConst.VERIFYFIELD), row.getLong(WfSnapShootConst.VERIFYBILLID),
                    row.getString(WfSnapShootConst.VERIFYFORM), row.getLong(WfSnapShootConst.VERIFYBILLENTRYID),
                    row.getString(WfSnapShootConst.VERIFYENTRYSIGN));
            // Several snapshots for one row and field add up; for example saved rows of 3 and 2
            // give 5.
            loadSnapShootWfQtyMap.merge(spKey, row.getBigDecimal(WfSnapShootConst.VERIFYQTY), BigDecimal::add);
        }
    }

    public void addSnapShots(Collection<WriteOffObjectBase> writeOffObjects) {
        for (WriteOffObjectBase writeOffObject : writeOffObjects) {
            addSnapShot(writeOffObject);
        }
    }

    /**
     * 登记一个核销对象本次的核销数量（状态A，尚未保存）
     */
    public void addSnapShot(WriteOffObjectBase writeOffObject) {
        String entity = writeOffObject.getWFBillEntityName();
        Long billId = (Long) writeOffObject.getWriteOffBillPk();
        String entrySign = getEntrySign(writeOffObject);
        // Head-level snapshots always use entry id 0, so every head row of one bill maps to the
        // same key.
        Long entryId = HEAD_ENTRY_SIGN.equals(entrySign) ? 0L : (Long) writeOffObject.getPkValue();
        WriteOffColumnConfig mainColumn = getMainColumn(writeOffObject);
        boolean isPlugin = isPlugin(mainColumn);
        String verifyField = getVerifyField(mainColumn);
        BigDecimal writeOffQty = writeOffObject.getWriteOffNumber();

        DynamicObject snapShoot = BusinessDataServiceHelper.newDynamicObject(WfSnapShootConst.ENTITY);
        // The id is generated now, before saving, so it can be grouped by route and later updated
        // or deleted.
        Long id = DB.genLongId(WfSnapShootConst.TABLE);
        snapShoot.set("id", id);
        snapShoot.set(WfSnapShootConst.STATUS, "A");
        snapShoot.set(WfSnapShootConst.EXETIME, new Date());
        snapShoot.set(WfSnapShootConst.VERIFYFORM, entity);
        snapShoot.set(WfSnapShootConst.VERIFYBILLID, billId);
        snapShoot.set(WfSnapShootConst.VERIFYENTRYSIGN, entrySign);
        snapShoot.set(WfSnapShootConst.VERIFYBILLENTRYID, entryId);
        snapShoot.set(WfSnapShootConst.ISPLUGIN, isPlugin);
        snapShoot.set(WfSnapShootConst.VERIFYFIELD, verifyField);
        snapShoot.set(WfSnapShootConst.VERIFYQTY, writeOffQty);
        snapShoots.add(snapShoot);
        snapShootIds.add(id);
        // Grouped by the DB route key of the bill entity type, not of the snapshot entity.
        snapShootIdMap.computeIfAbsent(writeOffObject.getWFBillEntityType().getDBRouteKey(), k -> new HashSet<>()).add(id);

        // Two objects for the same row with 3 and 2 leave 5 under one key.
        snapShootWfQtyMap.merge(buildSnapShotKey(verifyField, billId, entity, entryId, entrySign), writeOffQty, BigDecimal::add);
    }

    /**
     * 核销对象已核销的数量：本次登记的与已保存的快照数量之和
     */
    public BigDecimal getWriteOffQty(WriteOffObject writeOffObject) {
        WriteOffObjectBase baseObj = writeOffObject.getWriteOffObjectBase();
        String entity = baseObj.getWFBillEntityName();
        String entrySign = getEntrySign(baseObj);
        Long entryId = HEAD_ENTRY_SIGN.equals(entrySign) ? 0L : (Long) baseObj.getPkValue();
        String key = buildSnapShotKey(getVerifyField(getMainColumn(baseObj)), (Long) baseObj.getWriteOffBillPk(), entity,
                entryId, entrySign);
        // A row with neither registered nor loaded snapshots yields zero.
        BigDecimal writeOffQty = snapShootWfQtyMap.getOrDefault(key, BigDecimal.ZERO);
        return writeOffQty.add(loadSnapShootWfQtyMap.getOrDefault(key, BigDecimal.ZERO));
    }

    /**
     * 已加载快照的核销数量，无快照为0
     */
    public BigDecimal getSnapShotValue(String snapFieldKey, Long billid, String entity, Long entryid, String entrysign) {
        BigDecimal result = loadSnapShootWfQtyMap.get(buildSnapShotKey(snapFieldKey, billid, entity, entryid, entrysign));
        return result == null ? BigDecimal.ZERO : result;
    }

    /**
     * 保存快照
     */
    public void saveWfSnapShoot() {
        if (snapShoots.isEmpty()) {
            return;
        }
        // Saves in a new transaction of its own, separate from any transaction the caller holds.
        try (TXHandle txHandle = TX.requiresNew()) {
            SaveServiceHelper.save(snapShoots.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除快照
     */
    public void deleteSnapShoots() {
        if (snapShootIds.isEmpty()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            // Deletes only the ids registered by this context, again in its own new transaction.
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(WfSnapShootConst.ENTITY), snapShootIds.toArray());
        }
    }

    /**
     * 快照生效：状态改为B
     */
    public void updateSnapShootStatus() {
        updateSnapShootStatus(snapShootIds);
    }

    /**
     * 指定的快照生效：状态改为B
     *
     * @param snapShootIds 快照id，可为空
     */
    public static void updateSnapShootStatus(Collection<Long> snapShootIds) {
        // Null or empty input returns without touching the database.
        if (snapShootIds == null || snapShootIds.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(snapShootIds.size());
        for (Long snapShootId : snapShootIds) {
            params.add(new Object[]{snapShootId});
        }
        // The route comes from the snapshot entity's metadata, so all ids go to one database in
        // one batch.
        DBRoute route = new DBRoute(MetadataServiceHelper.getDataEntityType(WfSnapShootConst.ENTITY).getDBRouteKey());
        // Runs in its own new transaction, with one parameter row per id.
        try (TXHandle tx = TX.requiresNew()) {
            DB.executeBatch(route, UPDATESTATUSSQL, params);
        }
    }

    /**
     * 登记撤销的一个记录行要释放的快照数量：快照键取核销类别中该单据的主字段（同登记快照时），没有主字段配置的单据不释放
     */
    public static void addRelease(Map<List<Object>, BigDecimal> releases, WriteOffTypeConfig typeConfig, WfRecordRowHelper.RecordRow row) {
        // The first bill config with a main column whose bill type matches wins; if none matches,
        // nothing is added for the row.
        for (WriteOffBillConfig billConfig : typeConfig.getBillConfigs()) {
            WriteOffColumnConfig mainColumn = billConfig.getWriteOffColumnConfig();
            if (mainColumn != null && billConfig.getBillType().equals(row.getBillType())) {
                releases.merge(getReleaseKey(row.getBillType(), row.getBillId(), row.getBillEntryId(), billConfig.getWfCalcFieldIdName(),
                        getVerifyField(mainColumn)), row.getNumber(), BigDecimal::add);
                return;
            }
        }
    }

    /**
     * 快照键：单据标识、单据id、分录标识（单据头为一个空格）、分录id（单据头为0）、核销字段
     *
     * @param calcFieldIdName 主字段所在行的ID字段：单据头为 id，分录为 分录标识.id
     */
    public static List<Object> getReleaseKey(String entity, long billId, long entryId, String calcFieldIdName, String verifyField) {
        // Only a head-level main field has calcFieldIdName exactly "id"; for example
        // "billentry.id" gives entry sign "billentry" and keeps the entry id, while "id" gives a
        // single space and 0.
        boolean isHead = "id".equals(calcFieldIdName);
        // List positions 0 to 4 are the five values that releaseSnapShots filters on, in this
        // order.
        return Arrays.asList(entity, billId, isHead ? HEAD_ENTRY_SIGN : calcFieldIdName.split("\\.")[0], isHead ? 0L : entryId, verifyField);
    }

    /**
     * 释放快照（反核销、反分摊撤销的数量）：同一快照键的快照逐条减去撤销的数量，减完的快照删除，其余的保留；须在反核销的事务内调用
     *
     * @param releases 快照键 -> 撤销的数量
     */
    public static void releaseSnapShots(Map<List<Object>, BigDecimal> releases) {
        List<Object[]> updates = new ArrayList<>(8);
        List<Object[]> deletes = new ArrayList<>(8);
        for (Map.Entry<List<Object>, BigDecimal> release : releases.entrySet()) {
            List<Object> key = release.getKey();
            QFilter spFilter = new QFilter(WfSnapShootConst.VERIFYFORM, "=", key.get(0));
            spFilter.and(WfSnapShootConst.VERIFYBILLID, "=", key.get(1)).and(WfSnapShootConst.VERIFYENTRYSIGN, "=", key.get(2))
                    .and(WfSnapShootConst.VERIFYBILLENTRYID, "=", key.get(3)).and(WfSnapShootConst.VERIFYFIELD, "=", key.get(4));
            BigDecimal rest = release.getValue();
            // Snapshots are fetched by id descending; the sort below is stable, so this order
            // holds within each part.
            List<DynamicObject> sps = new ArrayList<>(QueryServiceHelper.query(WfSnapShootConst.ENTITY, "id," + WfSnapShootConst.VERIFYQTY, spFilter.toArray(), "id desc"));
            // 数量正好是撤销数量的快照（撤销的记录登记的）先释放
            sps.sort(Comparator.comparing(sp -> sp.getBigDecimal(WfSnapShootConst.VERIFYQTY).compareTo(release.getValue()) != 0));
            for (DynamicObject sp : sps) {
                BigDecimal qty = sp.getBigDecimal(WfSnapShootConst.VERIFYQTY);
                // Once the amount is used up, the remaining snapshots are left as they are.
                if (rest.signum() == 0) {
                    break;
                } else if (qty.signum() * rest.signum() >= 0 && qty.abs().compareTo(rest.abs()) <= 0) {
                    deletes.add(new Object[]{sp.get("id")});
                    rest = rest.subtract(qty);
                } else {
                    // Otherwise the snapshot keeps qty minus rest; continuing the example, the 6
                    // becomes 4 and the rest ends at 0.
                    updates.add(new Object[]{qty.subtract(rest), sp.get("id")});
                    rest = BigDecimal.ZERO;
                }
            }
        }
        // Unlike the other writes here, these batches do not open a new transaction, so they run
        // in the caller's transaction.
        DBRoute route = new DBRoute(MetadataServiceHelper.getDataEntityType(WfSnapShootConst.ENTITY).getDBRouteKey());
        if (!updates.isEmpty()) {
            DB.executeBatch(route, RELEASESQL, updates);
        }
        if (!deletes.isEmpty()) {
            DB.executeBatch(route, DELETESQL, deletes);
        }
    }

    /**
     * 超额校验：对本次登记了快照的单据行，单据核销主字段的当前值（绝对值）小于其全部已保存快照数量之和（绝对值）即超额。
     * 须在事务内、快照保存之后调用。
     *
     * @return 超额的单据行，无超额为空
     */
    public List<WriteOffOverCheckResult> checkPass() {
        // Throws when no transaction is active.
        if (!TX.inTX()) {
            throw new KDBizException(ResManager.loadKDString("核销服务必需在事务内注册。", "WfSnapShootHolder_5", "mpscmm-mscommon-writeoff"));
        }
        // 按 单据#核销字段 分组登记的单据行
        Map<String, SnapShotGroup> groups = new LinkedHashMap<>(8);
        for (DynamicObject snapShoot : snapShoots) {
            String entity = snapShoot.getString(WfSnapShootConst.VERIFYFORM);
            String verifyField = snapShoot.getString(WfSnapShootConst.VERIFYFIELD);
            // Groups are keyed by entity and verify field; the plugin flag and entry sign of each
            // group come from its first snapshot.
            SnapShotGroup group = groups.computeIfAbsent(entity + "#" + verifyField, k -> new SnapShotGroup(entity, verifyField,
                    snapShoot.getBoolean(WfSnapShootConst.ISPLUGIN), snapShoot.getString(WfSnapShootConst.VERIFYENTRYSIGN)));
            group.billIds.add(snapShoot.getLong(WfSnapShootConst.VERIFYBILLID));
            // Row keys use bill id and entry id, matching the keys built by getSavedQty and
            // getBillQty.
            group.rowKeys.add(snapShoot.getLong(WfSnapShootConst.VERIFYBILLID) + "#" + snapShoot.getLong(WfSnapShootConst.VERIFYBILLENTRYID));
        }
        List<WriteOffOverCheckResult> results = new ArrayList<>(4);
        for (SnapShotGroup group : groups.values()) {
            Map<String, BigDecimal> verifyQtys = getSavedQty(group);
            Map<String, BigDecimal> billQtys = getBillQty(group);
            for (String rowKey : group.rowKeys) {
                // The bill query returns only rows that still exist.
                BigDecimal qty = billQtys.get(rowKey);
                BigDecimal verifyQty = verifyQtys.get(rowKey);
                // 单据行已不存在时不校验
                if (qty == null || verifyQty == null) {
                    continue;
                }
                // Absolute values are compared, so a bill of 10 with saved snapshots 6 and 5 (11)
                // is over, and likewise -10 against -11.
                if (qty.abs().compareTo(verifyQty.abs()) < 0) {
                    // ids[0] is the bill id and ids[1] the entry id; the result takes the entry id
                    // before the bill id.
                    String[] ids = rowKey.split("#");
                    results.add(new WriteOffOverCheckResult(group.entity + "#" + group.verifyField, Long.valueOf(ids[1]),
                            Long.valueOf(ids[0]), qty, verifyQty));
                }
            }
        }
        if (!results.isEmpty()) {
            logger.error("核销反写超额：" + results);
        }
        return results;
    }

    /**
     * 已保存快照的数量之和，key 单据id#分录id
     */
    private Map<String, BigDecimal> getSavedQty(SnapShotGroup group) {
        QFilter spFilter = new QFilter(WfSnapShootConst.VERIFYFORM, "=", group.entity);
        spFilter.and(WfSnapShootConst.VERIFYFIELD, "=", group.verifyField);
        // Sums every saved snapshot of these bills and this field, including those this context
        // saved, which is why saving must come first.
        spFilter.and(WfSnapShootConst.VERIFYBILLID, "in", group.billIds);
        String selectFields = WfSnapShootConst.VERIFYBILLID + "," + WfSnapShootConst.VERIFYBILLENTRYID + "," + WfSnapShootConst.VERIFYQTY;
        Map<String, BigDecimal> qtys = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(WfSnapShootConst.ENTITY, selectFields, spFilter.toArray())) {
            String rowKey = row.getLong(WfSnapShootConst.VERIFYBILLID) + "#" + row.getLong(WfSnapShootConst.VERIFYBILLENTRYID);
            qtys.merge(rowKey, row.getBigDecimal(WfSnapShootConst.VERIFYQTY), BigDecimal::add);
        }
        return qtys;
    }

    /**
     * 单据核销主字段的当前值，按快照登记时的取值方式（字段、公式或插件）计算，key 单据id#分录id（单据头为0）
     */
    private Map<String, BigDecimal> getBillQty(SnapShotGroup group) {
        IWriteOffMainFieldCalPlugin mainFieldCal;
        if (group.isPlugin) {
            mainFieldCal = WfPluginExtFactory.getWfMainFiledPlugin(group.verifyField);
        } else if (group.verifyField.trim().startsWith("{")) {
            mainFieldCal = new BillFormulaWFMainFieldCal(group.entity, group.verifyField, null);
        } else {
            mainFieldCal = new BillFieldWFMainFieldCal(group.entity, group.verifyField, null);
        }
        // The head entry sign is a single space, which counts as blank, so head rows are keyed
        // with entry id 0 like their snapshots.
        boolean isHead = StringUtils.isBlank(group.entrySign);
        String entryIdField = isHead ? "id" : group.entrySign + ".id";
        String selectFields = BillFieldInfoManager.buildSelectField(group.entity, mainFieldCal.mainFieldEntry(), mainFieldCal.calNeedFields());
        String fields = isHead ? "id," + selectFields : "id," + entryIdField + "," + selectFields;
        Map<String, BigDecimal> qtys = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(group.entity, fields, new QFilter("id", "in", group.billIds).toArray())) {
            Object entryId = isHead ? 0L : row.get(entryIdField);
            BigDecimal qty = mainFieldCal.mainFieldCal(row);
            // A null calculated value counts as zero, so any positive snapshot total on that row
            // is reported as over.
            qtys.put(row.get("id") + "#" + entryId, qty == null ? BigDecimal.ZERO : qty);
        }
        return qtys;
    }

    /**
     * Returns the live map, so changes by the caller affect this context.
     */
    public Map<String, Set<Long>> getSnapShootIdMap() {
        return snapShootIdMap;
    }

    /**
     * 核销对象的主字段配置
     */
    private WriteOffColumnConfig getMainColumn(WriteOffObjectBase writeOffObject) {
        // Looks up the bill config by the bill entity's primary key; this needs typeConfig.
        WriteOffBillConfig billConfig = typeConfig.getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue());
        return billConfig.getWriteOffColumnConfig();
    }

    private static boolean isPlugin(WriteOffColumnConfig mainColumn) {
        // "C" in the column's valuemethod means the value comes from a plugin.
        return VALUE_METHOD_PLUGIN.equals(mainColumn.getObj().getString("valuemethod"));
    }

    /**
     * 快照的核销字段：插件取值为插件类名，否则为字段标识或公式
     */
    private static String getVerifyField(WriteOffColumnConfig mainColumn) {
        if (isPlugin(mainColumn)) {
            // Stores the class name of the calculator, which getBillQty passes back to
            // WfPluginExtFactory to get a calculator again.
            return mainColumn.mainFieldCalClass().getClass().getName();
        }
        return mainColumn.getWfFieldInfo().getWriteOffFieldKey();
    }

    /**
     * 快照的分录标识：主字段在单据头时为一个空格
     */
    private static String getEntrySign(WriteOffObjectBase writeOffObject) {
        String entrySign = writeOffObject.getMainFieldEntityType().getName();
        // When the main field's entity type is the bill itself, the field is on the head and the
        // sign is one space.
        return writeOffObject.getWFBillEntityName().equals(entrySign) ? HEAD_ENTRY_SIGN : entrySign;
    }

    /**
     * Example: entity "ab", bill 1001, head level, field "qty" gives "ab#1001# #0#qty".
     */
    private static String buildSnapShotKey(String snapFieldKey, Long billid, String entity, Long entryid, String entrysign) {
        // Only the in-memory maps use this string; the release key is a list of the same five
        // parts in a different order.
        return entity + "#" + billid + "#" + entrysign + "#" + entryid + "#" + snapFieldKey;
    }

    /**
     * 同一单据、同一核销字段登记的快照
     */
    private static class SnapShotGroup {
        private final String entity;
        private final String verifyField;
        private final boolean isPlugin;
        private final String entrySign;
        /**
         * Bill ids bound the database queries, while rowKeys limit which rows are checked, since
         * the queries also return unregistered rows of those bills.
         */
        private final Set<Long> billIds = new HashSet<>(16);
        private final Set<String> rowKeys = new HashSet<>(16);

        SnapShotGroup(String entity, String verifyField, boolean isPlugin, String entrySign) {
            this.entity = entity;
            this.verifyField = verifyField;
            this.isPlugin = isPlugin;
            this.entrySign = entrySign;
        }
    }
}
