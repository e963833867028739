/*
 * Splits the quantity of each main fee-share object across assist objects in proportion to their
 * numerator values, then builds share record bills from the results. batchExecute first forms
 * share groups with createShareGroups. It then runs executeShareAlgorithm, which queries
 * denominator source rows and already-shared quantities once for all groups. Each main object then
 * gets its own group holding a cloned assist queue with the computed shares. For every resulting
 * group, a ShareRecordStrategy generates the record bill, recordNumerator writes numerator values
 * into its entries, a plugin check runs, and the bill is added to the snapshot holder.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.feeshare.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsSchemeConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.DenominatorConfig;
import kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.FeeShareHandleGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.share.CandidateQueueField;
import kd.mpscmm.mscommon.feeshare.business.engine.core.match.share.QueryDenomBillMatcher;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl.ShareRecordStrategy;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.ShareGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.BillDynamicMainFieldCal;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

public class StandardFeeShareStrategy extends AbstractTemplateFeeShareStrategy {
    protected static final Log logger = LogFactory.getLog(StandardFeeShareStrategy.class);
    /**
     * Key under which the QFilter is stored, both in the map returned by
     * buildQFilterAndQueryProperties and in the merged per-entity query map.
     */
    private static final String FILTER = "qFilter";
    /**
     * Key for the set of field names to select, used in the same two maps as FILTER.
     */
    private static final String SELECT_PROPERTIES = "queryProperties";
    /**
     * Record entity number for which recordNumerator fills the numerator column; the literal
     * checked beside it in recordNumerator is handled the same way.
     */
    private static final String SHARE_FEE_RECORD = "cal_feeshare_newrecord";

    /**
     * Nothing is recorded when no share group can be formed, so a non-empty group list also
     * guarantees that queueGroups has a first element.
     */
    public void batchExecute(List<FeeShareHandleGroup> queueGroups) {
        List<ShareGroup> createShareGroups = this.createShareGroups(queueGroups);
        if (createShareGroups.isEmpty()) {
            return;
        }
        // The scheme config is read from the first handle group only and is used for the records
        // of every share group in this batch.
        FsSchemeConfig schemeConfig = queueGroups.get(0).getGroup().getSchemeConfig();
        List<ShareGroup> writeOffQueueGroups =
                this.executeShareAlgorithm(createShareGroups);
        for (ShareGroup shareGroup : writeOffQueueGroups) {
            ShareRuleBillConfig shareRuleBillConfig = shareGroup.getShareRuleBillConfig();
            // A fresh record strategy is built per group because its rule bill config differs from
            // group to group.
            ShareRecordStrategy recordStrategy = new ShareRecordStrategy();
            recordStrategy.setExecuteContext(this.getExecuteContext());
            recordStrategy.setTypeConfig(this.getTypeConfig());
            recordStrategy.setSchemeContextConfig(schemeConfig);
            recordStrategy.setShareRuleBillConfig(shareRuleBillConfig);
            FeeShareRecordMapper recordBill = recordStrategy.generate(shareGroup.getQueues(), null);
            // recordNumerator only reads the numerator field from these objects; it reads them
            // from a clone of the assist queue that holds the computed shares.
            List<FeeShareObjectBase> assistQueue = this.cloneObjs(shareGroup.getAssistQueue());
            recordNumerator(recordBill.getRecordBill(), shareRuleBillConfig, assistQueue);
            // The plugin check runs on the finished record bill, after the numerator values are
            // set and before the bill joins the snapshot.
            FsPluginExtFactory.check(recordBill.getRecordBill(), this.getTypeConfig());
            this.getSnapShootHolder().addRecordBill(recordBill);
        }
    }

    /**
     * The main and assist roles depend on the handle group. For a main-match group, the match
     * group's own objects are the main queue and the matched queues are the assist queue.
     * Otherwise the roles are reversed and the main queue is split by rule config.
     */
    public List<ShareGroup> createShareGroups(List<FeeShareHandleGroup> queueGroups) {
        List<ShareGroup> shareGroups = new ArrayList<>(16);
        for (FeeShareHandleGroup handleGroup : queueGroups) {
            if (handleGroup.isMainMatch()) {
                FeeShareMatchGroup group = handleGroup.getGroup();
                ShareGroup shareGroup = new ShareGroup(
                        group.getShareRuleBillConfig(),
                        extractObjs(group.getFeeShareObjects()),
                        extractObjs(handleGroup.getMatchedQueues()));
                shareGroups.add(shareGroup);
                continue;
            }
//            获取当前mainqueue
            List<FeeShareObjectBase> mainQueue = extractObjs(handleGroup.getMatchedQueues());
//            按照当前mainqueue的规则获取所有主要按规则分组
            Map<Object, List<FeeShareObjectBase>> splitBySrbillConfig = new HashMap<>(16);
            // Main objects with no rule bill config are dropped. The rest are bucketed by config
            // object id, so each rule yields exactly one ShareGroup.
            for (FeeShareObjectBase fsObj : mainQueue) {
                ShareRuleBillConfig billConfig = this.getShareRuleConfig().getShareBillConifg(fsObj);
                if (billConfig != null) {
                    MapUtils.mapGetListValue(splitBySrbillConfig, billConfig.getObjId()).add(fsObj);
                }
            }
//            获取当前规则需要用的assitqueue 并根据规则情况进行过滤  并未每一个规则生成唯一ShareGroup
            List<FeeShareObjectBase> assistQueue = extractObjs(handleGroup.getGroup().getFeeShareObjects());
            for (Map.Entry<Object, List<FeeShareObjectBase>> mainQueueEntry : splitBySrbillConfig.entrySet()) {
                // The map key is cast back to Long to look up the config, which relies on getObjId
                // returning a Long.
                ShareRuleBillConfig shareBillConfig = this.getShareRuleConfig().getShareBillConfig((Long) mainQueueEntry.getKey());
                // The main queue is cloned per rule, so groups built from the same handle group do
                // not share main objects.
                List<FeeShareObjectBase> newMainQueue = this.cloneObjs(mainQueueEntry.getValue());
                List<FeeShareObjectBase> newAssistQueue = new ArrayList<>(16);
                Long fbillId = null;
                // Without a denominator config, only assist objects from the first bill seen are
                // kept. For example, bill pks 10, 10, 20, 10 keep all three rows of bill 10 and
                // skip bill 20. With a denominator, every assist object is kept.
                for (FeeShareObjectBase assistWfObj : assistQueue) {
                    Long curbillId = (Long) assistWfObj.getBillPk();
                    if ((shareBillConfig.getDenominator() == null) && (fbillId != null) && (Long.compare(fbillId, curbillId) != 0)) {
                        continue;
                    }
                    fbillId = curbillId;
                    // A new assist object is created from the same dynamic object for each rule
                    // config, so each group's assist queue carries that rule's settings.
                    FeeShareObject assistObj = FeeShareObject.createShareAssist(getTypeConfig(), getTypeConfig().getAssistShareConfig(), assistWfObj.getDyObj(), shareBillConfig);
                    newAssistQueue.add(assistObj.getFeeShareObjectBase());
                }
                ShareGroup group = new ShareGroup(shareBillConfig, newMainQueue, newAssistQueue);
                shareGroups.add(group);

            }
        }
        return shareGroups;
    }

    /**
     * Returns one ShareGroup per main object, with the computed shares written into that group's
     * own assist copies. Any exception is logged and stored on the type's log info. Groups already
     * produced before the failure are still returned, including a zero denominator raised by
     * calculateShareAmt.
     */
    protected List<ShareGroup> executeShareAlgorithm(List<ShareGroup> shareGroups) {
        List<ShareGroup> sharedList = new ArrayList<>(16);
        try {
//            全部需要匹配的查询字段
            List<Map<String, Object>> demoMap = queryShareDenominator(shareGroups);
//            已分摊数量
            Map<Object, BigDecimal> hasShareQtyMap = BillDynamicMainFieldCal.queryShareRecord(shareGroups, this.getTypeConfig());
            for (ShareGroup shareGroup : shareGroups) {
                ShareRuleBillConfig shareRuleBillConfig = shareGroup.getShareRuleBillConfig();
                List<FeeShareObjectBase> mainShareQueue = shareGroup.getMainQueue();
                List<FeeShareObjectBase> assistQueue = shareGroup.getAssistQueue();
                DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
//                主数量取值器
                IWriteOffMainFieldCalPlugin mainShareField = this.getTypeConfig().getMainShareConfig().getWriteOffColumnConfig().getWfFieldInfo().getMainFieldCalClass();
//                所有分子分摊之和
                BigDecimal allSubNumesAmount = this.getAllSubNumesAmount(shareRuleBillConfig, assistQueue);
//                所有分母分摊金额
                BigDecimal allSubDemosAmount = this.getSubDemosAmount(shareRuleBillConfig, assistQueue, allSubNumesAmount, demoMap);
                for (FeeShareObjectBase mainObject : mainShareQueue) {
                    // Rounding precision comes from the main share field's calculator and can
                    // differ per main object.
                    int precision = mainShareField.mainFieldPrecision(mainObject);
//                    分摊单可分总数量
                    BigDecimal shareAmount = mainObject.getWriteOffNumber();
//                    生成新assitqueue 用来计算并记录
                    List<FeeShareObjectBase> newAssistQueue = this.cloneObjs(assistQueue);
//                    根据分子之和与分母的比较结果决定分摊基数
                    if (allSubNumesAmount.compareTo(allSubDemosAmount) > 0) {
                        this.calculateShareAmtWithTailDiff(shareRuleBillConfig, newAssistQueue, shareAmount, allSubNumesAmount, precision);
                        // Tail-difference handling makes the shares add up exactly to shareAmount,
                        // so the full amount is recorded as shared.
                        mainObject.setFeeShareNumber(shareAmount);
                    } else if (allSubNumesAmount.compareTo(allSubDemosAmount) == 0) {
                        this.calculateShareAmtWithTailDiff(shareRuleBillConfig, newAssistQueue, shareAmount, allSubDemosAmount, precision);
                        mainObject.setFeeShareNumber(shareAmount);
                    } else {
                        BigDecimal sharedAmount = BigDecimal.ZERO;
                        // A dynamic main-field denominator calculates its own shares, taking into
                        // account what this main object has already shared.
                        if ((denominator != null) && (denominator.getWfFieldInfo().getMainFieldCalClass() instanceof BillDynamicMainFieldCal)) {
                            BigDecimal hasSharedQty = hasShareQtyMap.getOrDefault(mainObject.getPkValue(), BigDecimal.ZERO);
                            BillDynamicMainFieldCal mainFieldCal = (BillDynamicMainFieldCal) denominator.getWfFieldInfo().getMainFieldCalClass();
                            sharedAmount = mainFieldCal.shareAmountCal(shareRuleBillConfig, newAssistQueue, shareAmount, allSubDemosAmount, precision, hasSharedQty);
                        } else {
//                            根据新assit计算并将结果写入
                            sharedAmount = this.calculateShareAmt(
                                    shareRuleBillConfig, newAssistQueue, shareAmount,
                                    allSubDemosAmount, precision);
                        }
                        // In the partial case no tail difference is applied, so the recorded
                        // amount is the sum of the rounded shares.
                        mainObject.setFeeShareNumber(sharedAmount);

                    }
//                    标记分摊主单已分摊
                    mainObject.setWfComplete(true);
                    List<FeeShareObjectBase> newMainQueue = Collections.singletonList(mainObject);
                    ShareGroup newShareGroup = new ShareGroup(shareRuleBillConfig, newMainQueue, newAssistQueue);
                    sharedList.add(newShareGroup);
                }
            }
        } catch (Exception e) {
            logger.info("分摊失败：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            FeeShareLogInfo logInfo = this.getExecuteContext().getWriteOffLogByTypeId(this.getTypeConfig().getId());
            if (logInfo != null) {
                logInfo.setErrorMessage(e);
            }
        }
        return sharedList;
    }

    /**
     * A missing denominator config yields the numerator sum, which sends executeShareAlgorithm
     * into the equal branch. Otherwise the value comes from a plugin, from fields on the assist
     * objects when the denominator is on the same bill alias, or from matching assist objects
     * against the pre-queried rows in demoMap.
     */
    private BigDecimal getSubDemosAmount(ShareRuleBillConfig shareRuleBillConfig, List<FeeShareObjectBase> candidateQueue, BigDecimal allSubNumesAmount, List<Map<String, Object>> demoMap) {
        BigDecimal allSubDemosAmount = BigDecimal.ZERO;
        DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
        if (denominator == null) {
            allSubDemosAmount = allSubNumesAmount;
        } else if (denominator.isPluginMatch()) {
            allSubDemosAmount = FsPluginExtFactory.getShareDenominator(denominator.getObj(), candidateQueue, this.getTypeConfig());
        } else {
            if (shareRuleBillConfig.onSameBillAlias()) {
                allSubDemosAmount = new CandidateQueueField(denominator).getDenominator(denominator.getObj(), candidateQueue);
            } else {
                allSubDemosAmount =
                        new QueryDenomBillMatcher(shareRuleBillConfig).getDenominatorByMatchExpression(candidateQueue, demoMap);
            }
        }
        return allSubDemosAmount;
    }

    /**
     * Sums the current write-off numbers of the assist objects, using absolute values when the
     * numerator is absolute. For example, -5 and 10 give 15 rather than 5. An empty queue gives
     * zero.
     */
    private BigDecimal getAllSubNumesAmount(ShareRuleBillConfig shareRuleBillConfig, List<FeeShareObjectBase> candidateQueue) {
        BigDecimal allSubNumesAmount = BigDecimal.ZERO;
        for (FeeShareObjectBase subObj : candidateQueue) {
            BigDecimal curWriteOffNumber = subObj.getCurWriteOffNumber();
            if (shareRuleBillConfig.getNumerator().isAbsolute()) {
                curWriteOffNumber = curWriteOffNumber.abs();
            }
            allSubNumesAmount = allSubNumesAmount.add(curWriteOffNumber);
        }
        return allSubNumesAmount;
    }

    /**
     * Each share is allShareAmount times the numerator divided by the denominator, rounded HALF_UP
     * to the given precision, and overwrites the object's write-off number. For example, 10 over
     * numerators 1, 1, 1 with denominator 3 and precision 2 gives 3.33 each, returning 9.99.
     */
    private BigDecimal calculateShareAmt(ShareRuleBillConfig shareRuleBillConfig, List<FeeShareObjectBase> candidateQueue, BigDecimal allShareAmount,
                                         BigDecimal allSubDemosAmount, int precision) {
        // A zero denominator raises a business exception instead of an ArithmeticException from
        // the division.
        if (BigDecimal.ZERO.compareTo(allSubDemosAmount) == 0) {
            throw new KDBizException(EngineLang.denmonIsZero());
        }
        BigDecimal sharedAmount = BigDecimal.ZERO;
        for (FeeShareObjectBase subObj : candidateQueue) {
            BigDecimal curWriteOffNumber = subObj.getCurWriteOffNumber();
            if (shareRuleBillConfig.getNumerator().isAbsolute()) {
                curWriteOffNumber = curWriteOffNumber.abs();
            }
            BigDecimal curShareAmt = allShareAmount.multiply(curWriteOffNumber).divide(allSubDemosAmount, precision, RoundingMode.HALF_UP);
            subObj.setWriteOffNumber(curShareAmt);
            sharedAmount = sharedAmount.add(curShareAmt);
        }
        return sharedAmount;
    }

    /**
     * Shares the amount, then gives any rounding remainder to the largest share. In the 10 over
     * three example, the 0.01 left over goes to one object so the shares total exactly 10.
     */
    private void calculateShareAmtWithTailDiff(ShareRuleBillConfig shareRuleBillConfig, List<FeeShareObjectBase> candidateQueue, BigDecimal allShareAmount,
                                               BigDecimal allSubDemosAmount, int precision) {
        BigDecimal calculateShareAmt = this.calculateShareAmt(shareRuleBillConfig, candidateQueue, allShareAmount, allSubDemosAmount, precision);
        BigDecimal diffAmount = allShareAmount.subtract(calculateShareAmt);
        if (BigDecimal.ZERO.compareTo(diffAmount) != 0) {
            this.handleDiff(candidateQueue, diffAmount);
        }
    }

    /**
     * Picks the object with the largest absolute share. Because the comparison is strict, the
     * first of several equal shares wins, so three shares of 3.33 put the difference on the first.
     * An empty queue is left unchanged.
     */
    private void handleDiff(List<FeeShareObjectBase> candidateQueue, BigDecimal diffAmt) {
        BigDecimal maxAmt = BigDecimal.ZERO;
        FeeShareObjectBase maxObj = null;
        for (FeeShareObjectBase writeObject : candidateQueue) {
            BigDecimal objShareAmt = writeObject.getWriteOffNumber();
            if ((maxObj == null) || (objShareAmt.abs().compareTo(maxAmt) > 0)) {
                maxAmt = objShareAmt.abs();
                maxObj = writeObject;
            }
        }
        if ((maxObj != null) && (diffAmt.compareTo(BigDecimal.ZERO) != 0)) {
            BigDecimal amtWithDiff = maxObj.getWriteOffNumber().add(diffAmt);
            maxObj.setWriteOffNumber(amtWithDiff);
        }
    }

    /**
     * Groups whose denominator needs no query are skipped: no denominator, a plugin denominator,
     * or the same bill alias. Filters and select fields of groups that target the same bill entity
     * are merged, so each entity is queried once.
     */
    private List<Map<String, Object>> queryShareDenominator(List<ShareGroup> shareGroups) {
        Map<String, Map<String, Object>> queryMap = new HashMap<>(16);
        for (ShareGroup shareGroup : shareGroups) {
            ShareRuleBillConfig shareRuleBillConfig = shareGroup.getShareRuleBillConfig();
            DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
            if ((denominator == null) || denominator.isPluginMatch() || shareRuleBillConfig.onSameBillAlias()) {
                continue;
            }
            List<FeeShareObjectBase> assistQueue = shareGroup.getAssistQueue();
            String billEntityNum = denominator.getBillEntity();
            Map<String, Object> selectProAndFilterMap = new QueryDenomBillMatcher(shareRuleBillConfig).buildQFilterAndQueryProperties(assistQueue);
            QFilter qFilter = (QFilter) selectProAndFilterMap.get(FILTER);
            Set<String> selectProperties = (Set<String>) selectProAndFilterMap.get(SELECT_PROPERTIES);
            // For the first group per entity the built filter and set are stored. For later
            // groups, their filter is passed to or on the stored filter, and their fields are
            // added to the stored set.
            Map<String,Object> queryObj = queryMap.get(billEntityNum);
            if (queryObj == null) {
                Map<String, Object> qFilterAndSelectPropertiesMap = new HashMap<>(16);
                qFilterAndSelectPropertiesMap.put(FILTER, qFilter);
                qFilterAndSelectPropertiesMap.put(SELECT_PROPERTIES, selectProperties);
                queryMap.put(billEntityNum, qFilterAndSelectPropertiesMap);
            } else {
               ((QFilter)queryObj.get(FILTER)).or(qFilter);
                ((Set<String>)queryObj.get(SELECT_PROPERTIES)).addAll(selectProperties);
            }
        }
        List<Map<String, Object>> targetValueList = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : queryMap.entrySet()) {
            String billNumber = entry.getKey();
            Map<String, Object> value = entry.getValue();
            Set<String> selectProperties = (Set<String>) value.get(SELECT_PROPERTIES);
            QFilter qFilters = (QFilter) value.get(FILTER);
            // The DataSet is closed by try-with-resources after its rows are copied out.
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("queryDemosBillInfo", billNumber,
                    String.join(",", selectProperties), new QFilter[]{qFilters}, null)) {
                // Each row becomes a map from selected field name to value. Rows of all entities
                // end up in one list, with nothing marking which entity they came from.
                for (Row row : queryDataSet) {
                    Map<String, Object> targetValueMap = new HashMap<>(16);
                    for (String targetField : selectProperties) {
                        targetValueMap.put(targetField, row.get(targetField));
                    }

                    targetValueList.add(targetValueMap);
                }
            }
        }
        return targetValueList;
    }

    /**
     * Only acts for the two record numbers checked below. It maps each assist object's pk to its
     * numerator field value and copies that value into the numerator of every record entry whose
     * billentryid matches.
     */
    private void recordNumerator(DynamicObject recordBill, ShareRuleBillConfig shareRuleBillConfig, List<FeeShareObjectBase> assistQueue) {
        FeeShareTypeConfig typeConfig = this.getTypeConfig();
        String recordNum = typeConfig.getRecordNum();
        if (SHARE_FEE_RECORD.equals(recordNum) || "tyx_up_sr".equals(recordNum)) {
            String recordEntryType = typeConfig.getRecordEntryType();
            String fieldKey = shareRuleBillConfig.getNumerator().getWfFieldInfo().getWriteOffFieldKey();
            Map<Long, BigDecimal> map = new HashMap<>(16);
            for (FeeShareObjectBase feeShareObjectBase : assistQueue) {
                // If two assist objects share a pk, the later one's value wins.
                map.put((Long) feeShareObjectBase.getPkValue(), (BigDecimal) feeShareObjectBase.getValue(fieldKey));
            }
            for (DynamicObject dynamicObject : recordBill.getDynamicObjectCollection(recordEntryType)) {
                BigDecimal qty = map.get(dynamicObject.getLong("billentryid"));
                // Entries with no matching assist object keep their existing numerator.
                if (qty != null) {
                    dynamicObject.set("numerator", qty);
                }
            }
        }
    }

    public Set<Long> getWriteOffTypeIds() {
        return null;
    }

}
