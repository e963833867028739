/*
 * Gathers everything one reversal run needs: rollback SQL grouped by route and statement, records
 * grouped by type id, the type configs, and the snapshot amounts to release. Strategies fill it
 * through addSql, addWfType and addWfRecord, and doKdtx must come last. doKdtx calls the plugin,
 * delete and write-back services in that order and then releases the snapshots. It runs inside the
 * caller's transaction or, if there is none, in a new one.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareColumnConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx.KdtxUnFeeShareService;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.UnFsPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;

/**
 * 反分摊最终一致性参数：回滚SQL、按分摊类型的分摊记录，整理完后一并调用反分摊服务
 */
public class BackFsKdtxParamHolder {

    /**
     * 数据库路由 -> 回滚SQL -> 参数
     */
    private final Map<String, Map<String, List<Object[]>>> sqlListMap = new HashMap<>(16);

    /**
     * Ordered by type id insertion, so the services see types in the order their first record was
     * added.
     */
    private final Map<Long, List<DynamicObject>> recordMap = new LinkedHashMap<>(16);

    /**
     * Filled only by addWfType, never by addWfRecord; handed to the service so it can resolve each
     * record's type.
     */
    private final Map<Long, FeeShareTypeConfig> wfTypeMap = new HashMap<>(8);

    /**
     * 撤销的分摊主单行要释放的快照金额，key 快照键
     */
    private final Map<List<Object>, BigDecimal> snapShotReleases = new HashMap<>(16);

    private UnFsPluginExtFactory unWfPluginExtFactory = new UnFsPluginExtFactory();

    /**
     * 调用反分摊服务：反分摊插件、删除分摊记录、回退反写；不在事务中时开启事务，出错时整体回滚
     */
    public void doKdtx() {
        // Inside an existing transaction the outer one decides commit or rollback.
        if (TX.inTX()) {
            executeKdtx();
        } else {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    executeKdtx();
                } catch (Exception ex) {
                    // Marked for rollback and rethrown, so the new transaction is undone and the
                    // caller still sees the failure.
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    private void executeKdtx() {
        // With no records nothing runs, not even SQL added through addSql, and no snapshot is
        // released.
        if (recordMap.isEmpty()) {
            return;
        }
        Set<String> businessInfos = new LinkedHashSet<>(16);
        for (List<DynamicObject> records : recordMap.values()) {
            for (DynamicObject record : records) {
                // Key is entity name#pk; the set drops a record added twice.
                businessInfos.add(record.getDataEntityType().getName() + "#" + record.getPkValue());
            }
        }
        KdtxUnFeeShareService service = new KdtxUnFeeShareService(businessInfos, wfTypeMap, false, false);
        service.kdtxUnWfPlugin(recordMap);
        service.kdtxDeleteWriteOffRecord(recordMap);
        service.kdtxBackWriteBill(sqlListMap, recordMap);
        // Released only after the three service calls, so an exception in any of them leaves the
        // snapshots unreleased.
        WFSnapshotContext.releaseSnapShots(snapShotReleases);
    }

    /**
     * 添加一个回滚SQL，同一路由同一SQL的参数归到一起
     */
    public void addSql(String dbRouteKey, String sql, Object[] param) {
        // Two calls with the same route and SQL give one list holding both parameter arrays, ready
        // for one batch.
        sqlListMap.computeIfAbsent(dbRouteKey, k -> new HashMap<>(16)).computeIfAbsent(sql, k -> new ArrayList<>(16)).add(param);
    }

    public void addWfType(FeeShareTypeConfig typeConfig) {
        wfTypeMap.put(typeConfig.getId(), typeConfig);
    }

    /**
     * 添加一张要反分摊的分摊记录，按分摊类型归类；并登记分摊主单行要释放的快照金额：主单的快照为分摊出去的金额，即记录中被分摊行的金额之和
     */
    public void addWfRecord(DynamicObject record, FeeShareTypeConfig typeConfig) {
        // Appended even if the same record was added before.
        recordMap.computeIfAbsent(typeConfig.getId(), k -> new ArrayList<>(16)).add(record);
        DynamicObject mainRow = null;
        BigDecimal shared = BigDecimal.ZERO;
        // The row flagged ismianbill is the main row (the last one wins if several are flagged);
        // the qty of every other row is summed, e.g. rows main, 30 and 20 give shared = 50.
        for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
            if (row.getBoolean("ismianbill")) {
                mainRow = row;
            } else {
                shared = shared.add(row.getBigDecimal("qty"));
            }
        }
        FeeShareColumnConfig mainColumn = typeConfig.getMainShareConfig() == null ? null : typeConfig.getMainShareConfig().getWriteOffColumnConfig();
        // The record stays queued for reversal; only the snapshot release is skipped.
        if (mainRow == null || mainColumn == null) {
            return;
        }
        // 插件取值时快照的分摊字段为插件类名
        String verifyField = "C".equals(mainColumn.getValueMethod()) ? mainColumn.mainFieldCalClass().getClass().getName()
                : mainColumn.getWfFieldInfo().getWriteOffFieldKey();
        // merge adds across records that hit the same key, e.g. two records each releasing 50 from
        // one main row release 100.
        snapShotReleases.merge(WFSnapshotContext.getReleaseKey(typeConfig.getMainShareConfig().getBillType(), mainRow.getLong("billid"),
                mainRow.getLong("billentryid"), mainColumn.getWfFieldInfo().getWfCalcFieldIdName(), verifyField), shared, BigDecimal::add);
    }

    public UnFsPluginExtFactory getUnWfPluginExtFactory() {
        return unWfPluginExtFactory;
    }

    public void setUnWfPluginExtFactory(UnFsPluginExtFactory unWfPluginExtFactory) {
        this.unWfPluginExtFactory = unWfPluginExtFactory;
    }
}
