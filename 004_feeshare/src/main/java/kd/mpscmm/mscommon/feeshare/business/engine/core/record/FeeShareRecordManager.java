/*
 * Collects the fee-share records of one share type. As each record is added, it registers
 * snapshots for the record's objects and builds write-back SQL for each object-to-row mapping. The
 * SQL is grouped first by database route and then by SQL text, with one argument array per
 * execution, and callers receive the live internal map. getRecordKdtxParams flattens every mapping
 * into its own parameter map.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.config.manager.FeeShareConfigManager;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareBillConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.EntryBackFeeShareDetail;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.FeeShareSnapshotContext;
import kd.mpscmm.mscommon.feeshare.common.helper.FeeShareWriteBackHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 一个分摊类型在一次分摊中的分摊记录：登记记录时同时登记快照，并按分摊反写规则构建反写单据的SQL，
 * 反写明细（含回滚SQL）保存在记录分录的 wfinfo_tag，供反分摊回退
 */
public class FeeShareRecordManager {

    /**
     * 反写明细记录回滚SQL
     */
    private static final String FLAG_ROLLBACK = "1";

    private final FeeShareTypeConfig typeConfig;

    private final FeeShareConfigManager configManager;

    private final FeeShareSnapshotContext snapshotContext;

    private final List<FeeShareRecordMapper> records = new ArrayList<>(16);

    /**
     * 反写SQL：key 数据库路由，value（key SQL，value 每次执行的参数）
     */
    private final Map<String, Map<String, List<Object[]>>> writeBackSqls = new LinkedHashMap<>(4);

    public FeeShareRecordManager(FeeShareTypeConfig typeConfig, FeeShareConfigManager configManager, FeeShareSnapshotContext snapshotContext) {
        this.typeConfig = typeConfig;
        this.configManager = configManager;
        this.snapshotContext = snapshotContext;
    }

    /**
     * 登记分摊记录：登记记录中各分摊对象的快照，构建反写SQL并把反写明细写到记录行
     */
    public void addRecord(FeeShareRecordMapper record) {
        // The record is stored before its snapshots and write-back are built. Snapshots take each
        // distinct object once, while write-back runs once per mapping, so an object mapped to two
        // rows builds write-back twice.
        records.add(record);
        snapshotContext.addSnapShots(record.getFeeShareObjects());
        for (FeeShareRecordMapper.RecordMapping mapping : record.getMappings()) {
            buildWriteBack(mapping.getFeeShareObject(), mapping.getRecordRow());
        }
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    public List<DynamicObject> getRecordObjs() {
        List<DynamicObject> recordObjs = new ArrayList<>(records.size());
        for (FeeShareRecordMapper record : records) {
            recordObjs.add(record.getRecordBill());
        }
        return recordObjs;
    }

    /**
     * 按分摊反写规则生成的反写SQL：key 数据库路由，value（key SQL，value 每次执行的参数）
     */
    public Map<String, Map<String, List<Object[]>>> getGenerateWriteBackSql() {
        // Returns the internal map itself, not a copy, so it reflects every record added so far.
        return writeBackSqls;
    }

    /**
     * 分摊记录的KDTX参数：每个分摊对象与记录行的对应一条
     *
     * @param isManual 是否手工分摊
     */
    public List<Map<String, Object>> getRecordKdtxParams(boolean isManual) {
        // Builds one map per mapping, in record order and then mapping order. writeoffqty is the
        // object's write-off number at call time, and every map carries the same isManual flag.
        List<Map<String, Object>> params = new ArrayList<>(16);
        for (FeeShareRecordMapper record : records) {
            for (FeeShareRecordMapper.RecordMapping mapping : record.getMappings()) {
                FeeShareObjectBase feeShareObject = mapping.getFeeShareObject();
                Map<String, Object> param = new HashMap<>(8);
                param.put("recordid", record.getRecordBill().getPkValue());
                param.put("recordrowid", mapping.getRecordRow().getPkValue());
                param.put("billtype", feeShareObject.getWFBillEntityName());
                param.put("billid", feeShareObject.getBillPk());
                param.put("billentryid", feeShareObject.getPkValue());
                param.put("writeoffqty", feeShareObject.getWriteOffNumber());
                param.put("ismanual", isManual);
                params.add(param);
            }
        }
        return params;
    }

    /**
     * 规则中与分摊对象单据别名相同的单据行，其每一行反写值反写对象所在单据
     */
    private void buildWriteBack(FeeShareObjectBase feeShareObject, DynamicObject recordRow) {
        // The bill config is found by the id of the object's bill entity. When the type has no
        // config for that bill, no SQL is built and the row gets no wfinfo_tag.
        FeeShareBillConfig billConfig = typeConfig.getBillConfigsById((Long) feeShareObject.getWfBillEntity().getPkValue());
        if (billConfig == null) {
            return;
        }
        // The route is both the outer key in writeBackSqls and a value stored in every detail, so
        // the saved rollback SQL can later run on the same route.
        String dbRoute = feeShareObject.getWFBillEntityType().getDBRouteKey();
        EntryBackFeeShareDetail entryDetail = new EntryBackFeeShareDetail();
        for (FsWriteBackRuleConfig ruleConfig : configManager.getWriteBackRuleConfigs(typeConfig.getId(), billConfig.getBillAlias())) {
            EntryBackFeeShareDetail.BackWriteDetail detail = new EntryBackFeeShareDetail.BackWriteDetail();
            detail.setFlag(FLAG_ROLLBACK);
            detail.setDbRoute(dbRoute);
            // Each returned map gives the SQL text under "sql" and its arguments under "params".
            // Example: two objects producing the same statement on one route give one SQL key
            // holding two argument arrays.
            for (Map<String, Object> sql : FeeShareWriteBackHelper.writeBack(ruleConfig, feeShareObject, recordRow, detail)) {
                MapUtils.mapGetListValue(MapUtils.mapGetMapValue(writeBackSqls, dbRoute), (String) sql.get("sql")).add((Object[]) sql.get("params"));
            }
            entryDetail.addBackWriteDetail(detail);
        }
        if (entryDetail.getBackWriteDetailList() != null) {
            recordRow.set("wfinfo_tag", JSON.toJSONString(entryDetail));
        }
    }
}
