/*
 * Static helper for agency-sale write-off, in three parts. First, autoBillWfQty and getQueueWfQty
 * build ordered id-to-quantity maps, groupWriteOff pairs them greedily in that order, and spiltRow
 * rewrites the generated outbound bills' entry collections, repricing each split row from its list
 * entry and handing rows to AgencyGenEntryElement for tail-difference balancing. Second,
 * executeOperateByWriteOff submits and then audits generated bills, throwing KDBizException on any
 * failure. Third, getOutBill loads the outbound bills a record refers to, and the two build
 * methods sum write-off quantities per upstream entry and append parameterized update statements
 * under the scm route.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.model.AgencyGenEntryElement;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 委托代销核销帮助类：提取清单与自动生成销售出库单的核销数量，按清单拆分生成的出库分录，
 * 生成单据的后续操作，以及向销售订单、发货出库单反写数量的SQL。
 * 核销数量均为基本单位数量。
 */
public class AgencyWriteOffHelper {

    private static final Log LOG = LogFactory.getLog(AgencyWriteOffHelper.class);

    /**
     * 委托代销清单
     */
    private static final String AGENCY_ENTITY = "sm_salesagency";
    /**
     * 销售出库单（发货、退货、结算生成的出库单）
     */
    private static final String SALOUT_ENTITY = "im_saloutbill";
    /**
     * 销售订单
     */
    private static final String ORDER_ENTITY = "sm_salorder";
    private static final String ORDER_ENTRY_TABLE = "t_sm_salorderentry";
    private static final String SALOUT_ENTRY_TABLE = "t_im_saloutbillentry";
    private static final String ENTRY_KEY = "billentry";
    private static final String BASE_QTY = "baseqty";
    private static final String QTY = "qty";
    private static final String SCM_ROUTE = "scm";
    /**
     * Scale for repriced amounts in setRowAmount, where rounding is HALF_UP.
     */
    private static final int AMOUNT_SCALE = 2;
    /**
     * Fallback quantity scale in setRowQty when a row has no unit.
     */
    private static final int QTY_SCALE = 10;

    private AgencyWriteOffHelper() {
        // Throwing keeps the class from being instantiated even through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * 自动生成单据分录的核销数量
     *
     * @param generateBills 核销生成的单据
     * @return 生成单分录id -> 基本数量，按单据及分录顺序
     */
    public static Map<Long, BigDecimal> autoBillWfQty(List<GeneratorBillWf> generateBills) {
        // Insertion order follows bills and then entries, and groupWriteOff allocates in exactly
        // this order.
        Map<Long, BigDecimal> result = new LinkedHashMap<>(16);
        for (GeneratorBillWf generateBill : generateBills) {
            for (AutoBill autoBill : generateBill.getAutoBillList()) {
                if (autoBill.getAutoBill() == null) {
                    continue;
                }
                // 核销主字段所在分录，未设置时为单据体
                String entryKey = autoBill.getEntryKey() == null ? ENTRY_KEY : autoBill.getEntryKey();
                for (DynamicObject bill : autoBill.getAutoBill()) {
                    for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                        // A repeated entry id keeps the later quantity. A null base quantity is
                        // stored as null and later read as zero by abs.
                        result.put((Long) entry.getPkValue(), entry.getBigDecimal(BASE_QTY));
                    }
                }
            }
        }
        return result;
    }

    /**
     * 核销队列中某单据的核销数量
     *
     * @param queues 本次核销选中的队列
     * @param entity 单据标识
     * @return 核销对象（分录）id -> 核销数量，按队列顺序；同一对象出现多次时累加
     */
    public static Map<Long, BigDecimal> getQueueWfQty(List<IWriteOffQueue> queues, String entity) {
        Map<Long, BigDecimal> result = new LinkedHashMap<>(16);
        for (IWriteOffQueue queue : queues) {
            for (WriteOffObjectBase wfObj : queue.peekAll()) {
                // entity must not be null, since equals is called on it.
                if (!entity.equals(wfObj.getWFBillEntityName())) {
                    continue;
                }
                // Map.merge throws NullPointerException on a null write-off number. An object
                // appearing in several queues has its numbers added together.
                result.merge((Long) wfObj.getPkValue(), wfObj.getWriteOffNumber(), BigDecimal::add);
            }
        }
        return result;
    }

    /**
     * 按先后顺序把清单的核销数量分配到生成单分录：每个生成单分录依次消耗清单数量，
     * 一个生成单分录可对应多条清单分录。按绝对值分配，退货时分配结果为负数。
     *
     * @param agencyWfQty 清单分录id -> 核销数量
     * @param autoBillWfQty 生成单分录id -> 核销数量
     * @param isReturn 是否退货
     * @return 生成单分录id -> (清单分录id -> 分配数量)
     */
    public static Map<Long, Map<Long, BigDecimal>> groupWriteOff(Map<Long, BigDecimal> agencyWfQty,
        Map<Long, BigDecimal> autoBillWfQty, boolean isReturn) {
        Map<Long, Map<Long, BigDecimal>> result = new LinkedHashMap<>(16);
        Iterator<Map.Entry<Long, BigDecimal>> agencyIt = agencyWfQty.entrySet().iterator();
        // The current list entry and its unused quantity carry over between generated entries, so
        // one list entry can be split across consecutive generated entries.
        Long agencyEntryId = null;
        BigDecimal agencyLeft = BigDecimal.ZERO;
        // Example: list A=5, B=3 and generated X=4, Y=4 give X {A:4}, then Y {A:1, B:3}, since A
        // has 1 left after X.
        for (Map.Entry<Long, BigDecimal> auto : autoBillWfQty.entrySet()) {
            BigDecimal autoLeft = abs(auto.getValue());
            Map<Long, BigDecimal> allot = new LinkedHashMap<>(4);
            while (autoLeft.signum() > 0) {
                if (agencyLeft.signum() == 0) {
                    // 清单数量用完，取下一条清单
                    if (!agencyIt.hasNext()) {
                        // Once all list quantity is used, the remaining generated entries get
                        // partial or empty allocations. Empty ones are still put in the result,
                        // and spiltRow leaves those entries unchanged.
                        break;
                    }
                    Map.Entry<Long, BigDecimal> agency = agencyIt.next();
                    agencyEntryId = agency.getKey();
                    agencyLeft = abs(agency.getValue());
                    // Looping back re-checks agencyLeft, so a list entry with zero or null
                    // quantity is skipped and the next one is read.
                    continue;
                }
                BigDecimal qty = autoLeft.min(agencyLeft);
                // Quantities are matched as absolute values, and only the stored allocation
                // carries the return sign.
                allot.merge(agencyEntryId, isReturn ? qty.negate() : qty, BigDecimal::add);
                autoLeft = autoLeft.subtract(qty);
                agencyLeft = agencyLeft.subtract(qty);
            }
            result.put(auto.getKey(), allot);
        }
        return result;
    }

    /**
     * 按分配结果拆分生成单分录：对应多条清单的分录拆成多行，每行一条清单的数量，
     * 金额按清单单价重算，清单全部生成时平衡尾差。
     *
     * @param groupWriteOffRes 生成单分录id -> (清单分录id -> 分配数量)
     * @param autoBills 生成单主键 -> 生成单
     * @return 生成单主键 -> (原分录id -> 拆分后的分录id，逗号分隔)
     */
    public static Map<Long, Map<String, String>> spiltRow(Map<Long, Map<Long, BigDecimal>> groupWriteOffRes,
        Map<Long, DynamicObject> autoBills) {
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        Set<Long> agencyEntryIds = new HashSet<>(16);
        groupWriteOffRes.values().forEach(allot -> agencyEntryIds.addAll(allot.keySet()));
        // All list entries referenced by any allocation are loaded in one query.
        Map<Long, Map<String, Object>> agencyInfos = loadAgencyInfos(agencyEntryIds);
        // Keyed by list entry across all bills, so each element sees every generated row made from
        // that list entry before balancing.
        Map<Long, AgencyGenEntryElement> agencyElements = new LinkedHashMap<>(16);
        for (Map.Entry<Long, DynamicObject> autoBill : autoBills.entrySet()) {
            // Always reads the billentry collection, whereas autoBillWfQty honours the AutoBill's
            // own entry key.
            DynamicObjectCollection entries = autoBill.getValue().getDynamicObjectCollection(ENTRY_KEY);
            Map<String, String> splitRes = new LinkedHashMap<>(8);
            List<DynamicObject> newEntries = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                Map<Long, BigDecimal> allot = groupWriteOffRes.get((Long) entry.getPkValue());
                // Entries without an allocation are kept as they are, in their original position.
                if (allot == null || allot.isEmpty()) {
                    newEntries.add(entry);
                    continue;
                }
                List<String> rowIds = new ArrayList<>(allot.size());
                BigDecimal baseQty = entry.getBigDecimal(BASE_QTY);
                // These are read before the loop because the first row is the entry itself and
                // gets overwritten. Every row converts with these original quantities, while
                // clones copy the already rewritten entry before their own quantities and amounts
                // are set.
                BigDecimal qty = entry.getBigDecimal(QTY);
                boolean first = true;
                for (Map.Entry<Long, BigDecimal> agency : allot.entrySet()) {
                    // 首行沿用原分录，其余行复制原分录（新id）
                    DynamicObject row = first ? entry : (DynamicObject) OrmUtils.clone(entry, true, true);
                    first = false;
                    setRowQty(row, agency.getValue(), qty, baseQty);
                    Map<String, Object> agencyInfo = agencyInfos.get(agency.getKey());
                    // When the query did not find the list entry, the row keeps its new quantity
                    // but is not repriced and takes no part in tail balancing.
                    if (agencyInfo != null) {
                        setRowAmount(row, agencyInfo);
                        agencyElements.computeIfAbsent(agency.getKey(), k -> AgencyGenEntryElement.buildByMap(agencyInfo))
                            .addGenSaloutEntry(row);
                    }
                    newEntries.add(row);
                    rowIds.add(String.valueOf(row.getPkValue()));
                }
                // Maps the original id to all of its row ids, the first being the original id
                // itself.
                splitRes.put(String.valueOf(entry.getPkValue()), String.join(",", rowIds));
            }
            // The collection is rebuilt so split rows sit right after their original's position,
            // and seq, where the entity has one, is renumbered from 1.
            entries.clear();
            int seq = 1;
            for (DynamicObject row : newEntries) {
                entries.add(row);
                if (row.getDataEntityType().getProperty("seq") != null) {
                    row.set("seq", seq++);
                }
            }
            result.put(autoBill.getKey(), splitRes);
        }
        // 清单全部生成时平衡尾差
        agencyElements.values().forEach(AgencyGenEntryElement::handleAmountDiff);
        return result;
    }

    /**
     * 生成分录的金额按清单单价：清单金额（含税取价税合计）* 分录基本数量 / 清单基本数量，再重算其他金额字段
     */
    private static void setRowAmount(DynamicObject row, Map<String, Object> agencyInfo) {
        // Tax-inclusive lists reprice from price-tax total and others from amount. The same key is
        // written to the row and passed to the recalculation.
        String amountKey = (boolean) agencyInfo.get("istax") ? "amountandtax" : "amount";
        BigDecimal agencyAmount = (BigDecimal) agencyInfo.get(amountKey);
        BigDecimal agencyQty = (BigDecimal) agencyInfo.get(BASE_QTY);
        if (agencyAmount == null || agencyQty == null || agencyQty.signum() == 0) {
            return;
        }
        // Example: a list price-tax total of 100.00 over base quantity 3 gives 33.33 for a row of
        // 1. Three such rows sum to 99.99, leaving a 0.01 difference for handleAmountDiff.
        BigDecimal amount = agencyAmount.multiply(row.getBigDecimal(BASE_QTY)).divide(agencyQty, AMOUNT_SCALE,
            RoundingMode.HALF_UP);
        row.set(amountKey, amount);
        // The returned field values, derived from the changed amount field, are written back onto
        // the row.
        for (Map.Entry<String, Object> calResult : AlgorithmHelper.entryCalculate(SALOUT_ENTITY, row, amountKey).entrySet()) {
            row.set(calResult.getKey(), calResult.getValue());
        }
    }

    /**
     * 分配数量写入生成分录：基本数量取分配数量（符号随原分录），数量按原分录的换算比例、按单位精度舍入。
     */
    private static void setRowQty(DynamicObject row, BigDecimal allotQty, BigDecimal qty, BigDecimal baseQty) {
        BigDecimal rowBaseQty = abs(allotQty);
        // The sign follows the original entry, not the allocation: an allocation of -2 on an entry
        // with base quantity 5 gives 2, and on one with -5 gives -2.
        if (baseQty != null && baseQty.signum() < 0) {
            rowBaseQty = rowBaseQty.negate();
        }
        row.set(BASE_QTY, rowBaseQty);
        if (qty != null && baseQty != null && baseQty.signum() != 0) {
            DynamicObject unit = row.getDynamicObject("unit");
            int scale = unit == null ? QTY_SCALE : unit.getInt("precision");
            // Example: an original qty of 2 for base quantity 24 and a row base quantity of 12
            // gives 12 × 2 / 24 = 1 at the unit's precision.
            row.set(QTY, rowBaseQty.multiply(qty).divide(baseQty, scale, RoundingMode.HALF_UP));
        } else {
            // Without a usable ratio, the unit quantity simply equals the base quantity.
            row.set(QTY, rowBaseQty);
        }
    }

    /**
     * 清单分录的含税、基本数量和金额
     */
    private static Map<Long, Map<String, Object>> loadAgencyInfos(Set<Long> agencyEntryIds) {
        Map<Long, Map<String, Object>> infos = new HashMap<>(16);
        // An empty set returns an empty map without querying.
        if (agencyEntryIds.isEmpty()) {
            return infos;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(AGENCY_ENTITY,
            "istax,billentry.id as entryid,billentry.baseqty as baseqty,billentry.amount as amount,"
                + "billentry.amountandtax as amountandtax",
            new QFilter[] {new QFilter("billentry.id", "in", agencyEntryIds)});
        for (DynamicObject row : rows) {
            Map<String, Object> info = new HashMap<>(8);
            info.put("istax", row.getBoolean("istax"));
            info.put(BASE_QTY, row.getBigDecimal("baseqty"));
            info.put("amount", row.getBigDecimal("amount"));
            info.put("amountandtax", row.getBigDecimal("amountandtax"));
            // istax is selected without the entry prefix, so every entry of one list carries the
            // same value.
            infos.put(row.getLong("entryid"), info);
        }
        return infos;
    }

    /**
     * 自动生成的销售出库单提交并审核
     *
     * @param ids 生成单主键
     */
    public static void executeOperateByWriteOff(List<Object> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        // The same option, with this variable set, is passed to both submit and audit.
        option.setVariableValue("ishasright", "true");
        OperationResult submit = OperationServiceHelper.executeOperate("submit", SALOUT_ENTITY, ids.toArray(), option);
        assertResult(submit);
        // Audit takes only the ids that submit reported as successful, and a failed submit has
        // already thrown above.
        OperationResult audit = OperationServiceHelper.executeOperate("audit", SALOUT_ENTITY,
            submit.getSuccessPkIds().toArray(), option);
        assertResult(audit);
    }

    private static void assertResult(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        // All error messages are joined one per line; if there are none, the overall message is
        // used. The exception carries an empty message when both are absent.
        StringBuilder msg = new StringBuilder();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            msg.append(info.getMessage()).append("\r\n");
        }
        if (msg.length() == 0 && result.getMessage() != null) {
            msg.append(result.getMessage());
        }
        LOG.error("AgencyWriteOffHelper-生成单后续操作失败：" + msg);
        throw new KDBizException(msg.toString());
    }

    /**
     * 核销记录中某单据类型的销售出库单（发货单或退货单）
     *
     * @param record 核销记录
     * @param billTypeId 出库单的单据类型id
     * @return 记录分录涉及的、该单据类型的出库单
     */
    public static List<DynamicObject> getOutBill(DynamicObject record, long billTypeId) {
        Set<Long> billIds = new HashSet<>(8);
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            DynamicObject billType = entry.getDynamicObject("billtype");
            // Record entries are kept only when their bill type's number is the outbound entity,
            // and the set removes repeated bill ids.
            if (billType != null && SALOUT_ENTITY.equals(billType.getString("number"))) {
                billIds.add(entry.getLong("billid"));
            }
        }
        List<DynamicObject> bills = new ArrayList<>(billIds.size());
        if (billIds.isEmpty()) {
            return bills;
        }
        // The second filter keeps only bills of the requested type. Only the listed fields are
        // loaded, including each entry's main and source links used by getLinkEntryId.
        DynamicObject[] outBills = BusinessDataServiceHelper.load(SALOUT_ENTITY,
            "id,billtype,billentry.id,billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentity,"
                + "billentry.mainbillentryid",
            new QFilter[] {new QFilter("id", "in", billIds), new QFilter("billtype", "=", billTypeId)});
        for (DynamicObject outBill : outBills) {
            bills.add(outBill);
        }
        return bills;
    }

    /**
     * 出库单分录反写其核心单据（销售订单）分录
     *
     * @param bills 出库单
     * @param wfQty 出库单分录id -> 核销数量
     * @param backFields 反写字段
     * @param sqlListMaps 已有的反写SQL，结果加入其中
     * @return 路由 -> SQL -> 参数
     */
    public static Map<String, Map<String, List<Object[]>>> buildBackOrderSql(List<DynamicObject> bills,
        Map<Long, BigDecimal> wfQty, List<FieldWriteBackEntity> backFields,
        Map<String, Map<String, List<Object[]>>> sqlListMaps) {
        Map<Long, BigDecimal> targetQty = new LinkedHashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY_KEY)) {
                BigDecimal qty = wfQty.get((Long) entry.getPkValue());
                Long orderEntryId = getLinkEntryId(entry, ORDER_ENTITY);
                // Entries with no write-off quantity or no order link are skipped, and several
                // outbound entries of one order entry are summed.
                if (qty != null && orderEntryId != null) {
                    targetQty.merge(orderEntryId, qty, BigDecimal::add);
                }
            }
        }
        return buildBackSql(ORDER_ENTITY, ORDER_ENTRY_TABLE, targetQty, backFields, sqlListMaps);
    }

    /**
     * 退货出库单分录反写其源发货出库单分录
     *
     * @param bills 退货出库单
     * @param wfQty 退货出库单分录id -> 核销数量
     * @param backFields 反写字段
     * @param sqlListMaps 已有的反写SQL，结果加入其中
     * @return 路由 -> SQL -> 参数
     */
    public static Map<String, Map<String, List<Object[]>>> buildBackSendBillSql(List<DynamicObject> bills,
        Map<Long, BigDecimal> wfQty, List<FieldWriteBackEntity> backFields,
        Map<String, Map<String, List<Object[]>>> sqlListMaps) {
        Map<Long, BigDecimal> targetQty = new LinkedHashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY_KEY)) {
                BigDecimal qty = wfQty.get((Long) entry.getPkValue());
                Long sendEntryId = getLinkEntryId(entry, SALOUT_ENTITY);
                // Same summing as for orders, but the target is the outbound entry the return was
                // made from.
                if (qty != null && sendEntryId != null) {
                    targetQty.merge(sendEntryId, qty, BigDecimal::add);
                }
            }
        }
        return buildBackSql(SALOUT_ENTITY, SALOUT_ENTRY_TABLE, targetQty, backFields, sqlListMaps);
    }

    /**
     * 出库单分录关联的上游分录：核心单据是该单据时取核心单据分录，否则源单是该单据时取源单分录
     */
    private static Long getLinkEntryId(DynamicObject entry, String entity) {
        // The main bill link wins over the source link, and a zero id counts as no link.
        if (entity.equals(entry.getString("mainbillentity")) && entry.getLong("mainbillentryid") != 0L) {
            return entry.getLong("mainbillentryid");
        }
        if (entity.equals(entry.getString("srcbillentity")) && entry.getLong("srcbillentryid") != 0L) {
            return entry.getLong("srcbillentryid");
        }
        return null;
    }

    /**
     * 每个反写字段一条SQL：基本单位列加减核销数量，单位列加减按目标分录数量/基本数量换算、按单位精度舍入的数量
     */
    private static Map<String, Map<String, List<Object[]>>> buildBackSql(String entity, String entryTable,
        Map<Long, BigDecimal> targetQty, List<FieldWriteBackEntity> backFields,
        Map<String, Map<String, List<Object[]>>> sqlListMaps) {
        if (targetQty.isEmpty() || backFields.isEmpty()) {
            // With nothing to write back, the caller's map is returned unchanged.
            return sqlListMaps;
        }
        Set<String> selectFields = new HashSet<>(8);
        selectFields.add("billentry.id as entryid");
        selectFields.add("billentry.qty as qty");
        selectFields.add("billentry.baseqty as baseqty");
        for (FieldWriteBackEntity backField : backFields) {
            // The set removes repeated unit fields, and each alias is read back in toUnitQty as
            // the field name plus _precision.
            selectFields.add("billentry." + backField.getUnitField() + ".precision as " + backField.getUnitField() + "_precision");
        }
        DynamicObjectCollection targets = QueryServiceHelper.query(entity, String.join(",", selectFields),
            new QFilter[] {new QFilter("billentry.id", "in", targetQty.keySet())});
        Map<Long, DynamicObject> targetMap = new HashMap<>(16);
        for (DynamicObject target : targets) {
            targetMap.put(target.getLong("entryid"), target);
        }
        // All statements go under the scm route. Statements are grouped by their text, so
        // parameters from repeated calls collect in one list.
        Map<String, List<Object[]>> sqlLists = sqlListMaps.computeIfAbsent(SCM_ROUTE, k -> new HashMap<>(8));
        for (FieldWriteBackEntity backField : backFields) {
            // Column names and the operator come from the write-back field, while both quantities
            // and the entry id are bound parameters. The unit column and the base column change by
            // the same operator.
            String sql = "update " + entryTable + " set " + backField.getDbColumn() + " = " + backField.getDbColumn()
                + backField.getFormulaType().getOperator() + "?, " + backField.getBaseDbColumn() + " = "
                + backField.getBaseDbColumn() + backField.getFormulaType().getOperator() + "? where fentryid = ?";
            List<Object[]> params = sqlLists.computeIfAbsent(sql, k -> new ArrayList<>(8));
            for (Map.Entry<Long, BigDecimal> target : targetQty.entrySet()) {
                DynamicObject targetEntry = targetMap.get(target.getKey());
                if (targetEntry == null) {
                    // Target entries the query did not return are skipped.
                    continue;
                }
                BigDecimal baseQty = target.getValue();
                BigDecimal unitQty = toUnitQty(baseQty, targetEntry, backField.getUnitField());
                // Parameter order matches the placeholders: unit quantity, base quantity, entry
                // id.
                params.add(new Object[] {unitQty, baseQty, target.getKey()});
            }
        }
        return sqlListMaps;
    }

    private static BigDecimal toUnitQty(BigDecimal baseQty, DynamicObject targetEntry, String unitField) {
        BigDecimal qty = targetEntry.getBigDecimal("qty");
        BigDecimal entryBaseQty = targetEntry.getBigDecimal("baseqty");
        // Without a usable ratio, the base quantity is written to the unit column too.
        if (qty == null || entryBaseQty == null || entryBaseQty.signum() == 0) {
            return baseQty;
        }
        int precision = targetEntry.getInt(unitField + "_precision");
        // Example: target qty 2 for base quantity 24 and a write-off base quantity of 12 at
        // precision 0 gives 1.
        return baseQty.multiply(qty).divide(entryBaseQty, precision, RoundingMode.HALF_UP);
    }

    private static BigDecimal abs(BigDecimal value) {
        // Null counts as zero, so allocation loops treat missing quantities as used up.
        return value == null ? BigDecimal.ZERO : value.abs();
    }
}
