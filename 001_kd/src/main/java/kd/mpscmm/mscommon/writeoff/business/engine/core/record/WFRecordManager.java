/*
 * Collects the write-off records that one write-off type produces in one run and gets them ready
 * for saving. buildRecord picks a generation strategy from the type's record template and returns
 * a record that is not yet registered. addRecord registers it and records snapshots of its
 * write-off objects in the shared snapshot context. updateRecordsRelation must run after every
 * record is added. It assigns sequence numbers through the caller's seqMap, which it both reads
 * and fills, then rebuilds writeBackSqls and the per-side write-back details.
 * getGenerateWriteBackSql and getRecordKdtxParams read the state this leaves behind.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWFRecordStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 一个核销类型在一次核销中的核销记录：生成记录、登记记录（同时登记快照）、
 * 保存前补齐记录的执行序号与反写关系，并按核销反写规则构建反写源单的SQL。
 */
public class WFRecordManager {

    /**
     * 反写方式：累加
     */
    private static final String WRITE_BACK_ADD = "0";
    /**
     * 反写方式：累减
     */
    private static final String WRITE_BACK_SUBTRACT = "1";
    /**
     * 取值方式：公式
     */
    private static final String SELECT_FORMULA = "1";

    /**
     * Write-off type whose template, bill configs and write-back rule drive every record held
     * here.
     */
    private final WriteOffTypeConfig typeConfig;

    private final WriteOffConfigManager configManager;

    /**
     * Shared snapshot context; addRecord registers the write-off objects of each record in it.
     */
    private final WFSnapshotContext snapshotContext;

    private final BillFieldInfoManager fieldInfoManager;

    /**
     * Registered records in the order they were added; sequence numbering, write-back building and
     * KDTX params all iterate in this order.
     */
    private final List<WriteOffRecordMapper> records = new ArrayList<>(16);

    /**
     * 反写SQL：key 数据库路由，value（key SQL，value 每次执行的参数）
     */
    private final Map<String, Map<String, List<Object[]>>> writeBackSqls = new LinkedHashMap<>(4);

    /**
     * @param fieldInfoManager 核销单据的字段管理器，记录字段映射取普通核销对象的值时用
     */
    public WFRecordManager(WriteOffTypeConfig typeConfig, WriteOffConfigManager configManager, WFSnapshotContext snapshotContext,
                           BillFieldInfoManager fieldInfoManager) {
        this.typeConfig = typeConfig;
        this.configManager = configManager;
        this.snapshotContext = snapshotContext;
        this.fieldInfoManager = fieldInfoManager;
    }

    /**
     * 按核销类型的记录模板生成一张核销记录（未登记，未保存）
     *
     * @param writeOffQueues 核销队列，第一个为主队列
     * @param wbDetail 自动生成单据的反写详情（JSON），无生成单据时为null
     * @return 记录及核销对象映射
     */
    public WriteOffRecordMapper buildRecord(List<IWriteOffQueue> writeOffQueues, String wbDetail) {
        // create returns null only when the type has no template enum set; any template other than
        // left-right or main-assist is handled by the up-down strategy.
        AbstractWFRecordStrategy recordStrategy = AbstractWFRecordStrategy.create(typeConfig.getWfRecordTemplateEnum());
        if (recordStrategy == null) {
            throw new KDBizException(ResManager.loadKDString("核销类型“{0}”的核销记录单没有继承核销记录模板。", "WFRecordManager_0",
                    "mpscmm-mscommon-writeoff", typeConfig.getName()));
        }
        // Each call builds a fresh strategy, so the configs the strategy keeps in its fields are
        // never shared between calls.
        return recordStrategy.generate(typeConfig, configManager, fieldInfoManager, writeOffQueues, wbDetail);
    }

    /**
     * 登记核销记录，并为记录中的核销对象登记本次核销数量的快照
     */
    public void addRecord(WriteOffRecordMapper record) {
        // Snapshots are registered here rather than in buildRecord, so a record that is built but
        // never added leaves no snapshot behind.
        records.add(record);
        // getWriteOffObjects removes duplicates by identity, so an object split over several
        // left-right rows gets only one snapshot.
        snapshotContext.addSnapShots(record.getWriteOffObjects());
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    public List<DynamicObject> getRecordObjs() {
        // Builds a new list on each call, in registration order, holding the record bills
        // themselves rather than copies.
        List<DynamicObject> recordObjs = new ArrayList<>(records.size());
        for (WriteOffRecordMapper record : records) {
            recordObjs.add(record.getRecordBill());
        }
        return recordObjs;
    }

    /**
     * 保存前补齐记录与单据的关系：
     * 1.执行序号（wfseq，主辅模板另有 verifyseq）：记录涉及的单据已有序号时沿用（同一次执行中经由同一单据相连的记录共用一个序号），
     *   否则取核销类型本次执行的序号（未设置时取新序号）；记录涉及的单据都登记到序号表；记录编号为 序号-同序号内的顺序号（主辅模板的记录编号为主单编号）；
     * 2.反写关系：按核销反写规则构建反写源单的SQL，并把每一侧的反写明细保存在记录的反写明细字段。
     *
     * @param typeConfig 核销类型配置
     * @param seqMap 本次执行的序号表：key 单据标识#单据id，value 序号
     */
    public void updateRecordsRelation(WriteOffTypeConfig typeConfig, Map<String, String> seqMap) {
        // Main-assist records get verifyseq and keep the billno the strategy copied from the main
        // bill; all other templates get a generated billno instead.
        boolean isMainAssist = WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == typeConfig.getWfRecordTemplateEnum();
        // Counts records per sequence within this call only. For example, two records that both
        // resolve to "S" get the billnos "S-1" and "S-2".
        Map<String, Integer> seqCount = new HashMap<>(4);
        for (WriteOffRecordMapper record : records) {
            // The linked set drops repeated bills (several rows of one bill) and keeps object
            // order, so the first bill that already has a sequence decides.
            Set<String> billKeys = new LinkedHashSet<>(8);
            for (WriteOffObjectBase writeOffObject : record.getWriteOffObjects()) {
                billKeys.add(CommonUtils.getWfBillKey(writeOffObject.getWFBillEntityName(), writeOffObject.getWfBillPk()));
            }
            // Takes the sequence of the first bill in object order that already has one. If an
            // earlier record gave bill B the sequence "S1", a record touching bills A and B takes
            // "S1", and A is then mapped to "S1" as well.
            String seq = billKeys.stream().map(seqMap::get).filter(StringUtils::isNotEmpty).findFirst().orElse(null);
            if (seq == null) {
                // No bill is known yet: use the type's sequence for this run if one is set,
                // otherwise a new one from WriteSeqHelper.
                seq = StringUtils.isNotEmpty(typeConfig.getWfseq()) ? typeConfig.getWfseq() : WriteSeqHelper.getSeq();
            }
            for (String billKey : billKeys) {
                // putIfAbsent leaves a bill that already holds a different sequence unchanged,
                // even when this record takes another one.
                seqMap.putIfAbsent(billKey, seq);
            }
            DynamicObject recordBill = record.getRecordBill();
            // wfseq is written only when the record entity defines it, while verifyseq and billno
            // are set without that check.
            if (recordBill.containsProperty("wfseq")) {
                recordBill.set("wfseq", seq);
            }
            if (isMainAssist) {
                recordBill.set("verifyseq", seq);
            } else {
                // merge returns the count after adding one, which makes the per-sequence ordinal
                // start at 1.
                recordBill.set("billno", seq + "-" + seqCount.merge(seq, 1, Integer::sum));
            }
        }
        // Runs once, after all records have their sequences, over every record.
        buildWriteBack(typeConfig);
    }

    /**
     * 平台按核销反写规则生成的反写SQL：key 数据库路由，value（key SQL，value 每次执行的参数）
     */
    public Map<String, Map<String, List<Object[]>>> getGenerateWriteBackSql() {
        return writeBackSqls;
    }

    /**
     * 核销记录的KDTX参数：每个核销对象与记录行的对应一条
     *
     * @param isManualWriteOff 是否手工核销
     */
    public List<Map<String, Object>> getRecordKdtxParams(boolean isManualWriteOff) {
        // One entry per mapping, so a left-right object split over two rows yields two entries.
        // Both carry the object's full write-off number, not the row quantity.
        List<Map<String, Object>> params = new ArrayList<>(16);
        for (WriteOffRecordMapper record : records) {
            for (WriteOffRecordMapper.RecordMapping mapping : record.getMappings()) {
                WriteOffObjectBase writeOffObject = mapping.getWriteOffObject();
                Map<String, Object> param = new HashMap<>(8);
                // The record id exists before saving because generate sets it on the new record.
                param.put("recordid", record.getRecordBill().getPkValue());
                param.put("recordrowid", mapping.getRecordRow().getPkValue());
                param.put("billtype", writeOffObject.getWFBillEntityName());
                param.put("billid", writeOffObject.getWfBillPk());
                param.put("billentryid", writeOffObject.getPkValue());
                param.put("writeoffqty", writeOffObject.getWriteOffNumber());
                param.put("ismanual", isManualWriteOff);
                params.add(param);
            }
        }
        return params;
    }

    /**
     * 按核销反写规则为每个核销对象所在的记录行构建反写SQL：规则中与核销对象单据别名相同的单据行，
     * 其每一行反写值把记录字段（或公式）的值累加（或累减）到源单字段上。自动生成的单据保存在反写之后，不反写。
     */
    private void buildWriteBack(WriteOffTypeConfig typeConfig) {
        // Cleared first so that calling updateRecordsRelation again does not append the SQL
        // parameters twice.
        writeBackSqls.clear();
        WriteBackConfig writeBackConfig = configManager.getWriteBackConfigById(typeConfig.getId());
        // With no write-back rule for this type, no SQL is built and no record row gets write-back
        // detail.
        if (writeBackConfig == null) {
            return;
        }
        DynamicObjectCollection ruleBills = writeBackConfig.getObj().getDynamicObjectCollection("rewritebillentity");
        for (WriteOffRecordMapper record : records) {
            // 每个记录行、每个反写明细字段的反写明细
            Map<DynamicObject, Map<String, EntryBackWriteOffDetail>> rowDetails = new LinkedHashMap<>(8);
            for (WriteOffRecordMapper.RecordMapping mapping : record.getMappings()) {
                WriteOffObjectBase writeOffObject = mapping.getWriteOffObject();
                WriteOffBillConfig billConfig = typeConfig.getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue());
                // Objects whose bill has no config, or whose bill is marked as generated, produce
                // no write-back.
                if (billConfig == null || billConfig.isNeedGenerate()) {
                    continue;
                }
                for (DynamicObject ruleBill : ruleBills) {
                    DynamicObject ruleAlias = ruleBill.getDynamicObject("wfbillalias");
                    // A rule row applies only when its alias id, compared as a string, equals the
                    // bill config's alias; rows without an alias are skipped.
                    if (ruleAlias == null || !String.valueOf(ruleAlias.getPkValue()).equals(billConfig.getBillAlias())) {
                        continue;
                    }
                    // Each formula row of a matching rule adds one SQL parameter pair and one
                    // detail.
                    for (DynamicObject formula : ruleBill.getDynamicObjectCollection("rewtformulentity")) {
                        EntryBackWriteOffDetail.BackWriteDetail detail = writeBack(formula, writeOffObject, mapping.getRecordRow());
                        // Details are grouped by row and then by field. On a left-right row the
                        // main and assist sides share the row but fall under different fields, so
                        // each side keeps its own detail.
                        rowDetails.computeIfAbsent(mapping.getRecordRow(), k -> new LinkedHashMap<>(2))
                                .computeIfAbsent(mapping.getWfInfoField(), k -> new EntryBackWriteOffDetail())
                                .addBackWriteDetail(detail);
                    }
                }
            }
            // Written only after all mappings of the record are collected, because setWfInfo
            // overwrites the field with the detail it is given.
            for (Map.Entry<DynamicObject, Map<String, EntryBackWriteOffDetail>> rowDetail : rowDetails.entrySet()) {
                for (Map.Entry<String, EntryBackWriteOffDetail> fieldDetail : rowDetail.getValue().entrySet()) {
                    setWfInfo(rowDetail.getKey(), fieldDetail.getKey(), fieldDetail.getValue());
                }
            }
        }
    }

    /**
     * 一行反写值：update 源单表 set 字段 = 字段 + ? where 主键 = ?（累减时加负值）
     */
    private EntryBackWriteOffDetail.BackWriteDetail writeBack(DynamicObject formula, WriteOffObjectBase writeOffObject, DynamicObject recordRow) {
        String billField = formula.getString("billfield");
        // Keeps the part after the last dot, so "entry.qty" becomes "qty"; a field path with no
        // dot is used whole.
        String column = billField.substring(billField.lastIndexOf('.') + 1);
        EntityType mainFieldEntityType = writeOffObject.getMainFieldEntityType();
        MainEntityType billEntityType = writeOffObject.getWFBillEntityType();
        IDataEntityProperty property = mainFieldEntityType.findProperty(column);
        String table;
        String pkField;
        Object pkValue;
        // The column must belong directly to the entity where the write-off object lives, which
        // updates that row by its own key. Otherwise it is looked up on the bill header and
        // updated by the bill key.
        if (property != null && property.getParent() == mainFieldEntityType) {
            table = mainFieldEntityType.getAlias();
            pkField = writeOffObject.getPkField();
            pkValue = writeOffObject.getPkValue();
        } else if ((property = billEntityType.findProperty(column)) != null && property.getParent() == billEntityType) {
            table = billEntityType.getAlias();
            pkField = writeOffObject.getBillPkField();
            pkValue = writeOffObject.getWriteOffBillPk();
        } else {
            // The column is on neither the object's entity nor the bill header, so no SQL can be
            // built.
            throw new KDBizException(String.format(ResManager.loadKDString("找不到反写字段%s。", "WriteOffBillBackExecutor_0",
                    "mpscmm-mscommon-writeoff"), billField));
        }
        Object value = getWriteBackValue(formula, recordRow);
        // Formula results and field values must be BigDecimal; any other type, null included,
        // stops the run.
        if (!(value instanceof BigDecimal)) {
            throw new KDBizException(ResManager.loadKDString("非数字类型字段不能使用累加、累减反写方式。", "WfSnapShootHolder_0",
                    "mpscmm-mscommon-writeoff"));
        }
        BigDecimal writeBackValue = (BigDecimal) value;
        String writeBackType = formula.getString("writebacktype");
        // Subtraction is turned into adding a negative value, so one SQL form serves both modes;
        // for a value of 5 the parameter becomes -5.
        if (WRITE_BACK_SUBTRACT.equals(writeBackType)) {
            writeBackValue = writeBackValue.negate();
        } else if (!WRITE_BACK_ADD.equals(writeBackType)) {
            throw new KDBizException(String.format(ResManager.loadKDString("反写方式“%s”不存在。", "WfSnapShootHolder_1",
                    "mpscmm-mscommon-writeoff"), writeBackType));
        }
        // The property alias is the database column name, used on both sides of the assignment.
        String alias = property.getAlias();
        // The SQL text depends only on table, column and key field, so rows that write the same
        // column share one key and collect their parameters together.
        String sql = "update " + table + " set " + alias + " = " + alias + " + ? where " + pkField + " = ?";
        // The route comes from the bill entity type even when the table updated is its entry
        // table.
        String dbRoute = billEntityType.getDBRouteKey();
        // Appends the value and key pair to the parameter list kept under this route and SQL.
        MapUtils.mapGetListValue(MapUtils.mapGetMapValue(writeBackSqls, dbRoute), sql).add(new Object[]{writeBackValue, pkValue});
        // The key is cast to Long, and the value is kept as a plain string so no exponent notation
        // reaches the detail.
        return EntryBackWriteOffDetail.BackWriteDetail.create(dbRoute, table, alias, pkField, (Long) pkValue, writeBackValue.toPlainString());
    }

    /**
     * 反写值：公式按记录行计算，否则取记录字段（记录行没有该字段时取记录单据头）
     */
    private static Object getWriteBackValue(DynamicObject formula, DynamicObject recordRow) {
        // Every value, whether a formula variable or a plain field, is read through the row model
        // built on the record row.
        RowDataModel rowDataModel = CommonUtils.getBillEntry(recordRow);
        if (SELECT_FORMULA.equals(formula.getString("selectval"))) {
            CRCondition condition = SerializationUtils.fromJsonString(formula.getString("formula_tag"), CRCondition.class);
            Map<String, Object> args = new HashMap<>(8);
            // Each variable in the expression is filled from the record row before the Excel-style
            // formula is evaluated.
            for (String variable : FormulaEngine.extractVariables(condition.getExpression())) {
                args.put(variable, rowDataModel.getValue(variable));
            }
            return FormulaEngine.execExcelFormula(condition.getExpression(), args);
        }
        // Any selectval other than "1" reads the configured record field directly.
        return rowDataModel.getValue(formula.getString("recordfield"));
    }

    /**
     * 保存反写明细：单据头的反写明细放在自动生成单据反写详情（headwfinfo_tag）的 detail 中，分录的直接保存
     */
    private static void setWfInfo(DynamicObject recordRow, String wfInfoField, EntryBackWriteOffDetail detail) {
        // The header field already holds the generated-bill detail that generate stored, so the
        // write-back detail is merged into it rather than replacing it.
        if ("headwfinfo_tag".equals(wfInfoField)) {
            String headInfo = recordRow.getString(wfInfoField);
            // An empty header field starts from a new detail object.
            BackWriteOffDetail backDetail = StringUtils.isEmpty(headInfo) ? new BackWriteOffDetail()
                    : JSON.parseObject(headInfo, BackWriteOffDetail.class);
            backDetail.setDetail(detail);
            recordRow.set(wfInfoField, JSON.toJSONString(backDetail));
        } else {
            // Entry fields take the detail JSON as a whole, replacing any earlier value.
            recordRow.set(wfInfoField, JSON.toJSONString(detail));
        }
    }
}
