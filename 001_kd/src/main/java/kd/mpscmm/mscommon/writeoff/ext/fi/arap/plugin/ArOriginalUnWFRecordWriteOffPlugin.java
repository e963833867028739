package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.vo.VerifyRecordVO;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 检查当前红蓝是否可以删除并反写应收原始单
 */
public class ArOriginalUnWFRecordWriteOffPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    private static final Log logger = LogFactory.getLog(ArOriginalUnWFRecordWriteOffPlugin.class);


    /**
     * Four write-off type ids are registered for this plugin: these two CORE ids and the two
     * BOTP ids of WriteOffTypeIdConst. Only the two CORE ids drive write-back and invoice-number
     * handling below.
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_QTY_CORE = 1678144407779420160L;
    private static final Long HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE = 1678148494499522560L;

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Records of the two BOTP ids pass through check's voucher and reversal tests the same
        // way, but beforeWfRecordDelete and buildBackSql filter them out and do nothing for them.
        return CommonUtils.getIdSet(HXLB_AR_ORIGINAL_VERIFY_QTY_CORE,WriteOffTypeIdConst.HXLB_AR_ORIGINAL_QTY_BOTP,WriteOffTypeIdConst.HXLB_AR_ORIGINAL_AMT_BOTP,HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE);
    }

    /**
     * 准备字段
     *
     * @return 返回记录字段
     */
    @Override
    public Map<String, Set<String>> preparePropKey() {

        // Keyed by the record entity name. The set lists the head fields and entry.* fields that
        // the other methods read from records, including both wfinfo tags parsed by
        // getCodeWriteBackRecordList and the ass* amounts and ids read by buildDisBillInfo.
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        //记录单字段
        fieldMap.put("ar_originalwfrecord", new HashSet<>(Arrays.asList("isvoucher",
                "writeofftypeid", "entry.e_hadwrittenoff", "entry.e_iswrittenoff", "entry.assinvoiceno", "entry.assinvoicecode", "entry.billid", "entry.billentryid", "entry.verifyqty", "entry.verifypricetax",
                "entry.verifylocpricetax", "entry.assverifyamt", "entry.assverifylocamt", "entry.assverifytax", "entry.assverifyloctax", "entry.assverifypricetax", "entry.assverifylocpricetax", "entry.assverifyqty", "entry.assbillid", "entry.assbillentryid", "entry.mainwfinfo_tag", "entry.asswfinfo_tag")));
        return fieldMap;
    }

    /**
     * 红蓝是否可以删除
     *
     * @param record 记录单
     * @return boolean
     */
    @Override
    public boolean check(DynamicObject record) {

        //已在生成凭证中，则不允许反审核。
        boolean isVoucher = record.getBoolean("isvoucher");
        // The voucher test comes first, so a record with a voucher is rejected before any of its
        // entries is examined.
        if (isVoucher) {
            throw new KDBizException(ResManager.loadKDString("对应的应收开票核销记录已经生成凭证，不允许反审核。",
                    "ArOriginalUnWFRecordWriteOffPlugin_0", "mpscmm-mscommon-writeoff", new Object[0]));
        }

        //已被冲销，则不允许反审核。
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
        // A single entry flagged e_hadwrittenoff rejects the whole record; a record with no
        // entries passes.
        for (DynamicObject entry : entries) {
            boolean hadWrittenOff = entry.getBoolean("e_hadwrittenoff");
            if (hadWrittenOff) {
                throw new KDBizException(ResManager.loadKDString("对应的应收开票核销记录已被冲销，不允许反审核。",
                        "ArOriginalUnWFRecordWriteOffPlugin_1", "mpscmm-mscommon-writeoff", new Object[0]));
            }
        }
        // The method never returns false: a record either passes and yields true or raises
        // KDBizException, so a caller sees refusal only as an exception.
        return true;
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        logger.info("------ArOriginalUnWFRecordWriteOffPlugin.beforeWfRecordDelete.begin------");
        // A null or empty list leaves every bill untouched and loads nothing.
        if (records == null || records.size() < 1) {
            return;
        }
        Set<Long> hxlbSet = new HashSet<>(8);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_QTY_CORE);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE);
        // writeofftypeid.id reads the id of the referenced type. Only the two CORE ids are kept,
        // so records of the BOTP ids drop out here.
        List<DynamicObject> arOriginalRecords = records.stream().filter(e -> hxlbSet.contains(e.getLong("writeofftypeid.id"))).collect(Collectors.toList());
        // When no record is of a CORE type, no bill is loaded or saved.
        if (arOriginalRecords.size() < 1) {
            return;
        }

        // Every entry's billid is collected, duplicates included; the in-filter below matches each
        // bill once however often its id repeats.
        List<Long> recordsForFinArBillIds = new ArrayList<>(8);
        for (DynamicObject arOriRecord : arOriginalRecords) {
            DynamicObjectCollection entrys = arOriRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                recordsForFinArBillIds.add(entry.getLong("billid"));
            }
        }
        // The fields written later, e_invoicecode, e_invoiceno, invoicecode and invoiceno, are all
        // in this selector. The loaded objects are changed in memory by disposeFinBill and saved
        // by doArHeadInvNoCode.
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill", "id,invoicecode,invoiceno,entry.id,entry.e_invoicecode,entry.e_invoiceno,entry.e_iswrittenoff,entry.e_srcentryid", new QFilter[]{new QFilter("id", "in", recordsForFinArBillIds)});
        // Runs for all CORE records, without the backWriteDetailList filter that buildBackSql
        // applies, so invoice numbers are handled even for records whose write-back is skipped.
        disposeFinBill(finArBills, arOriginalRecords);
        logger.info("------ArOriginalUnWFRecordWriteOffPlugin.beforeWfRecordDelete.end------");

    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {

        // The result maps a group key to a map from SQL text to one parameter array per row to
        // update.
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>();
        // Null or empty input returns an empty map, so no write-back SQL is produced.
        if (ObjectUtils.isEmpty(records)) {
            return sqlListMaps;
        }
        Set<Long> hxlbSet = new HashSet<>(8);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_QTY_CORE);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE);
        List<DynamicObject> coreRecordList = records.stream().filter(e -> hxlbSet.contains(e.getLong("writeofftypeid.id"))).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(coreRecordList)) {
            return sqlListMaps;
        }

        List<DynamicObject> requireCodeWriteBackRecordList = new ArrayList<>(8);
        // Keeps only records in which no entry carries a non-zero backWriteDetailList value in
        // either wfinfo tag; when none remain, the result stays empty.
        getCodeWriteBackRecordList(requireCodeWriteBackRecordList, coreRecordList);
        if (ObjectUtils.isEmpty(requireCodeWriteBackRecordList)){
            return sqlListMaps;
        }
        // The logged size is that of the whole input list, not of the records left after the two
        // filters.
        logger.info("ArOriginalUnWFRecordWriteOffPlugin-准备构建反写sql-records_size："+records.size());
        //主动核销 按数量参数集合
        List<VerifyRecordVO> disMainParamByQtyList = new ArrayList<>(8);
        //主动核销 按金额参数集合
        List<VerifyRecordVO> disMainParamByAmtList = new ArrayList<>(8);
        //被动核销 按数量参数集合
        List<VerifyRecordVO> disAsstParamByQtyList = new ArrayList<>(8);
        //被动核销 按金额参数集合
        List<VerifyRecordVO> disAsstParamByAmtList = new ArrayList<>(8);
        //第一步蓝字数量进行冲红、第二步蓝字金额进行冲红、第三步被冲红蓝字数量进行反剩余、第四步被冲红蓝字金额进行反剩余
        //构建红字记录单反写信息，核销类型和红蓝记录单应收开票核销记录单的核销主单的核销类型一致，只处理本记录单的核销明细
        for (DynamicObject recordBill : requireCodeWriteBackRecordList) {
            // The type is read per record, so all entries of one record land in the same quantity
            // or amount lists.
            long verifyTypeId = recordBill.getLong("writeofftypeid.id");
            DynamicObjectCollection recordEntrys = recordBill.getDynamicObjectCollection("entry");
            // A record with no entries adds no parameters.
            if (recordEntrys == null || recordEntrys.isEmpty()) {
                continue;
            }
            // Each entry adds one main VO and one assist VO, either to the two quantity lists or
            // to the two amount lists, chosen by verifyTypeId.
            buildDisBillInfo(disMainParamByQtyList, disMainParamByAmtList, disAsstParamByQtyList, disAsstParamByAmtList, verifyTypeId, recordEntrys);
        }
        // The fin statements use all four lists. Main VOs change the invoiced columns and assist
        // VOs change the issueinv columns, and both update the billid / billentryid rows.
        Map<String, List<Object[]>> finBackSql = buildFinBackSql(disMainParamByQtyList, disMainParamByAmtList, disAsstParamByQtyList, disAsstParamByAmtList);
        // The original-bill statements use only the assist lists, whose rows are keyed by
        // assbillid and assbillentryid.
        Map<String, List<Object[]>> originalBackSql = buildOriginalBackSql(disAsstParamByQtyList, disAsstParamByAmtList);

        logger.info("ArOriginalVerifyUnWriteOffPlugin-构建反写fin sql完毕，sqlLists_size："+finBackSql.size());
        logger.info("ArOriginalVerifyUnWriteOffPlugin-构建反写original sql完毕，sqlLists_size："+originalBackSql.size());
        // Both keys are put here even when a map came back empty, because this point is reached
        // only after at least one record survived the filters.
        sqlListMaps.put("fi", finBackSql);
        sqlListMaps.put("taxc", originalBackSql);
        return sqlListMaps;
    }

    /**
     * 校验应收开票核销记录行是否包含回写行
     * @param requireCodeWriteBackRecordList
     * @param coreRecordList
     */
    private void getCodeWriteBackRecordList(List<DynamicObject> requireCodeWriteBackRecordList, List<DynamicObject> coreRecordList) {

        // Each record starts as kept. It is dropped as soon as one entry's tag holds a
        // backWriteDetailList item whose value is present and is not the string "0". Empty tags,
        // absent lists and items without a value all leave the record kept.
        for (DynamicObject record:coreRecordList){
            boolean isNew = true;
            DynamicObjectCollection entryColl = record.getDynamicObjectCollection("entry");
            // The label lets a non-zero value end the scan of this record's entries at once, so
            // later entries are not parsed.
            entryLoop:
            for (DynamicObject entry:entryColl){
                String assWfInfoTag = entry.getString("asswfinfo_tag");
                if (StringUtils.isNotEmpty(assWfInfoTag)) {
                    // The tag is parsed as JSON into a map. The casts here and below assume
                    // backWriteDetailList is a list of maps; any other shape fails with a
                    // ClassCastException.
                    Map<String, Object> mainInfoMap = (Map<String, Object>) SerializationUtils.fromJsonString(assWfInfoTag, Map.class);
                    //解析主条记录行或者被冲抵条记录行中的发票编码、发票号信息反写次数
                    Object backWriteDetailListTemp = mainInfoMap.get("backWriteDetailList");
                    if (backWriteDetailListTemp != null){
                        List<Map<String, Object>> backWriteDetailList = (List<Map<String, Object>>) backWriteDetailListTemp;
                        for (Map<String,Object> infoMap:backWriteDetailList){
                            Object valueTemp = infoMap.get("value");
                            if (valueTemp != null){
                                String value = valueTemp.toString();
                                // The test compares text, so only a value whose string form is
                                // exactly "0" counts as zero; any other form keeps the record out
                                // of write-back.
                                if (!"0".equals(value)){
                                    isNew = false;
                                    break entryLoop;
                                }
                            }
                        }
                    }
                }
                // The main tag follows the same rules as the assist tag and is reached only when
                // the assist tag of the same entry held no non-zero value.
                String mainWfInfoTag = entry.getString("mainwfinfo_tag");
                if (StringUtils.isNotEmpty(mainWfInfoTag)) {
                    Map<String, Object> mainInfoMap = (Map<String, Object>) SerializationUtils.fromJsonString(mainWfInfoTag, Map.class);
                    //解析主条记录行或者被冲抵条记录行中的发票编码、发票号信息反写次数
                    Object backWriteDetailListTemp = mainInfoMap.get("backWriteDetailList");
                    if (backWriteDetailListTemp != null){
                        List<Map<String, Object>> backWriteDetailList = (List<Map<String, Object>>) backWriteDetailListTemp;
                        for (Map<String,Object> infoMap:backWriteDetailList){
                            Object valueTemp = infoMap.get("value");
                            if (valueTemp != null) {
                                String value = valueTemp.toString();
                                if (!"0".equals(value)) {
                                    isNew = false;
                                    break entryLoop;
                                }
                            }
                        }
                    }
                }
            }
            // Kept records go into the caller's list, which this method fills in place instead of
            // returning a result.
            if (isNew){
                requireCodeWriteBackRecordList.add(record);
            }
        }
    }

    /**
     * Builds up to four statements, two for each non-empty assist list. Each assist VO gives one
     * item-row parameter array, and setHeadVerifyRecord sums the priced amounts per assbillid so
     * each bill gets one head row. The map is keyed by SQL text, so the quantity and amount
     * statements stay separate only while their texts differ; equal texts would let the amount
     * branch replace the quantity branch's rows.
     */
    private Map<String, List<Object[]>> buildOriginalBackSql(List<VerifyRecordVO> disAsstParamByQtyList, List<VerifyRecordVO> disAsstParamByAmtList) {

        Map<String,List<Object[]>> sqlLists = new HashMap<>();
        if (disAsstParamByQtyList.size() > 0) {
            List<Object[]> sqlOriginalHeadParams = new ArrayList<>(disAsstParamByQtyList.size());
            List<Object[]> sqlOriginalEntryParams = new ArrayList<>(disAsstParamByQtyList.size());
            // Head totals are collected per assbillid, so several items of one original bill
            // produce a single head update.
            Map<Long, VerifyRecordVO> headIdVerifyRecordVoMap = new HashMap<>(8);
            for (VerifyRecordVO verifyRecordVO : disAsstParamByQtyList) {
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                BigDecimal verifyAsstQtyDiff = verifyRecordVO.getVerifyAsstQtyDiff();
                Long asstId = verifyRecordVO.getAsstId();
                Long asstEntryId = verifyRecordVO.getAsstEntryId();
                // The order must match the placeholders of updateOriginalEntrySql: assist quantity
                // twice for fpushnum and funpushnum, local price-tax twice, price-tax twice, then
                // fid and fentryid. Each value is subtracted from a push column and added to the
                // matching unpush column; for example, 10 units moves fpushnum from 30 to 20 and
                // funpushnum from 5 to 15.
                Object[] originalEntryParam = new Object[]{verifyAsstQtyDiff,
                        verifyAsstQtyDiff,
                        verifyLocPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyPriceTaxDiff,
                        verifyPriceTaxDiff,
                        asstId,
                        asstEntryId};
                sqlOriginalEntryParams.add(originalEntryParam);
                // Head totals use the assist priced amounts. Two items of one bill carrying 100
                // and 40 give one head row that subtracts 140.
                setHeadVerifyRecord(headIdVerifyRecordVoMap, asstId, verifyPriceTaxDiff, verifyLocPriceTaxDiff);
            }
            for (Map.Entry<Long, VerifyRecordVO> entry : headIdVerifyRecordVoMap.entrySet()) {
                Long asstId = entry.getKey();
                VerifyRecordVO headVerifyRecordVo = entry.getValue();
                BigDecimal verifyLocPriceTaxDiff = headVerifyRecordVo.getVerifyLocPriceTaxDiff();
                BigDecimal verifyPriceTaxDiff = headVerifyRecordVo.getVerifyPriceTaxDiff();
                // Local amount comes first because updateOriginalHeadSql lists fpushlocalamount
                // before fpushamount.
                Object[] originalHeadParam = new Object[]{verifyLocPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyPriceTaxDiff,
                        verifyPriceTaxDiff,
                        asstId};
                sqlOriginalHeadParams.add(originalHeadParam);
            }
            String updateOriginalHeadSql =
                    "update t_sim_original_bill set fpushlocalamount = fpushlocalamount - ?," +
                            "funpushlocalamount = funpushlocalamount + ?, fpushamount = fpushamount - ?, " +
                            "funpushamount = funpushamount + ? " +
                            "where fid = ? ";
            String updateOriginalEntrySql =
                    "update t_sim_original_bill_item set fpushnum = fpushnum -?," +
                            "funpushnum = funpushnum +?, fpushlocalamt = fpushlocalamt - ?, " +
                            "funpushlocalamt = funpushlocalamt + ?," +
                            "fpushamt = fpushamt -? , funpushamt = funpushamt + ? " +
                            "where fid = ? and fentryid = ?";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildOriginalBackSql disAstParamByQtyList sqlOriginalHeadParams " +
                    sqlOriginalHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildOriginalBackSql disAstParamByQtyList sqlOriginalEntryParams " +
                    sqlOriginalEntryParams.size());
            // Each statement text keys its own list of parameter rows; the caller gets the text
            // and the rows together.
            sqlLists.put(updateOriginalHeadSql,sqlOriginalHeadParams);
            sqlLists.put(updateOriginalEntrySql,sqlOriginalEntryParams);
        }
        if (disAsstParamByAmtList.size() > 0) {
            List<Object[]> sqlOriginalHeadParams = new ArrayList<>(disAsstParamByAmtList.size());
            List<Object[]> sqlOriginalEntryParams = new ArrayList<>(disAsstParamByAmtList.size());
            Map<Long, VerifyRecordVO> headIdVerifyRecordVoMap = new HashMap<>(8);
            for (VerifyRecordVO verifyRecordVO : disAsstParamByAmtList) {
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                BigDecimal verifyQtyDiff = verifyRecordVO.getVerifyAsstQtyDiff();
                Long asstId = verifyRecordVO.getAsstId();
                Long asstEntryId = verifyRecordVO.getAsstEntryId();
                // In the amount branch the order changes to price-tax, local price-tax, then
                // quantity, matching updateOriginalEntrySql below; the quantity is still the
                // assist quantity.
                Object[] updateEntryParam = new Object[]{verifyPriceTaxDiff, verifyPriceTaxDiff, verifyLocPriceTaxDiff, verifyLocPriceTaxDiff, verifyQtyDiff, verifyQtyDiff, asstId, asstEntryId};
                sqlOriginalEntryParams.add(updateEntryParam);
                setHeadVerifyRecord(headIdVerifyRecordVoMap, asstId, verifyPriceTaxDiff, verifyLocPriceTaxDiff);
            }
            // This head loop runs over its own map, so amount-type totals never mix with
            // quantity-type totals of the same bill.
            for (Map.Entry<Long, VerifyRecordVO> entry : headIdVerifyRecordVoMap.entrySet()) {
                Long asstId = entry.getKey();
                VerifyRecordVO headVerifyRecordVo = entry.getValue();
                BigDecimal verifyLocPriceTaxDiff = headVerifyRecordVo.getVerifyLocPriceTaxDiff();
                BigDecimal verifyPriceTaxDiff = headVerifyRecordVo.getVerifyPriceTaxDiff();
                // Price-tax comes before local here, because fpushamount precedes fpushlocalamount
                // in this head statement.
                Object[] updateHeadParam = new Object[]{verifyPriceTaxDiff, verifyPriceTaxDiff, verifyLocPriceTaxDiff, verifyLocPriceTaxDiff, asstId};
                sqlOriginalHeadParams.add(updateHeadParam);
            }
            String updateOriginalHeadSql = "update t_sim_original_bill set fpushamount = fpushamount -?," +
                    "funpushamount = funpushamount + ?, fpushlocalamount = fpushlocalamount - ?, " +
                    "funpushlocalamount = funpushlocalamount + ? " +
                    "where fid = ? ";
            String updateOriginalEntrySql = "update t_sim_original_bill_item set fpushamt = fpushamt -?," +
                    "funpushamt = funpushamt + ?, fpushlocalamt = fpushlocalamt - ?, " +
                    "funpushlocalamt = funpushlocalamt + ?, fpushnum = fpushnum - ?, funpushnum = funpushnum +? " +
                    "where fid = ? and fentryid = ?";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildOriginalBackSql disAstParamByQtyList disAstParamByAmtList " +
                    sqlOriginalHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildOriginalBackSql disAstParamByQtyList disAstParamByAmtList " +
                    sqlOriginalEntryParams.size());
            sqlLists.put(updateOriginalHeadSql,sqlOriginalHeadParams);
            sqlLists.put(updateOriginalEntrySql,sqlOriginalEntryParams);
        }

        return sqlLists;
    }

    /**
     * Builds up to eight statements on t_ar_finarbill_e and t_ar_finarbillentry_e, two for each
     * non-empty list, and every row is keyed by the main-side ids. The main lists move amounts
     * from the invoiced columns to the un-invoiced ones. The assist lists only subtract from the
     * issueinv columns, with no matching addition.
     */
    private Map<String, List<Object[]>> buildFinBackSql(List<VerifyRecordVO> disMainParamByQtyList, List<VerifyRecordVO> disMainParamByAmtList, List<VerifyRecordVO> disAsstParamByQtyList, List<VerifyRecordVO> disAsstParamByAmtList) {
        Map<String, List<Object[]>> sqlLists = new HashMap<>();
        if (disMainParamByQtyList.size() > 0) {
            List<Object[]> sqlHeadParams = new ArrayList<>(disMainParamByQtyList.size());
            List<Object[]> sqlEntryParams = new ArrayList<>(disMainParamByQtyList.size());
            Map<Long, VerifyRecordVO> headVerifyRecordMap = new HashMap<>(8);
            for (VerifyRecordVO verifyRecordVO : disMainParamByQtyList) {
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                Long mainId = verifyRecordVO.getMainId();
                Long mainEntryId = verifyRecordVO.getMainEntryId();
                BigDecimal verifyMainQtyDiff = verifyRecordVO.getVerifyMainQtyDiff();
                // Values bind in pairs to updateEntrySql: quantity for finvoicedqty and
                // funinvoicedqty, price-tax for funinvoicedamt and finvoicedamt, and local
                // price-tax for the two local columns. Each pair holds the same value twice, so
                // the order within a pair does not change the result.
                Object[] param = new Object[]{verifyMainQtyDiff,
                        verifyMainQtyDiff,
                        verifyPriceTaxDiff,
                        verifyPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        mainId,
                        mainEntryId};
                sqlEntryParams.add(param);
                // Head rows sum the main entries' price-tax and local price-tax per billid.
                setHeadVerifyRecord(headVerifyRecordMap, mainId, verifyPriceTaxDiff, verifyLocPriceTaxDiff);
            }
            // One head parameter row is produced per distinct billid, however many entries that
            // bill had.
            for (Map.Entry<Long, VerifyRecordVO> entry : headVerifyRecordMap.entrySet()) {
                Long mainId = entry.getKey();
                VerifyRecordVO headVerifyRecordVo = entry.getValue();
                BigDecimal verifyPriceTaxDiff = headVerifyRecordVo.getVerifyPriceTaxDiff();
                BigDecimal verifyLocPriceTaxDiff = headVerifyRecordVo.getVerifyLocPriceTaxDiff();
                Object[] headParam = new Object[]{verifyPriceTaxDiff, verifyPriceTaxDiff, verifyLocPriceTaxDiff, verifyLocPriceTaxDiff, mainId};
                sqlHeadParams.add(headParam);
            }
            String updateHeadSql = "update t_ar_finarbill_e set finvoicedamt = finvoicedamt - ?,funinvoicedamt = funinvoicedamt + ?," +
                    "finvoicedlocalamt = finvoicedlocalamt - ?, funinvoicedlocalamt = funinvoicedlocalamt + ? " +
                    "where fid = ?";
            String updateEntrySql = "update t_ar_finarbillentry_e set finvoicedqty = finvoicedqty -?,funinvoicedqty =funinvoicedqty + ?, " +
                    "funinvoicedamt = funinvoicedamt + ?,finvoicedamt = finvoicedamt - ?," +
                    "funinvoicedlocalamt = funinvoicedlocalamt+?, finvoicedlocalamt = finvoicedlocalamt - ? " +
                    "where fid = ? and fentryid = ?";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disMainParamByQtyList sqlHeadParams " +
                    sqlHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disMainParamByQtyList sqlEntryParams " +
                    sqlEntryParams.size());
            sqlLists.put(updateHeadSql,sqlHeadParams);
            sqlLists.put(updateEntrySql,sqlEntryParams);
        }
        if (disMainParamByAmtList.size() > 0) {
            List<Object[]> sqlHeadParams = new ArrayList<>(disMainParamByAmtList.size());
            List<Object[]> sqlEntryParams = new ArrayList<>(disMainParamByAmtList.size());
            Map<Long, VerifyRecordVO> headVerifyRecordMap = new HashMap<>(8);
            for (VerifyRecordVO verifyRecordVO : disMainParamByAmtList) {
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                BigDecimal verifyQtyDiff = verifyRecordVO.getVerifyMainQtyDiff();
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                Long mainId = verifyRecordVO.getMainId();
                Long mainEntryId = verifyRecordVO.getMainEntryId();
                // Amount branch: the price-tax pair comes first, then the local pair, then the
                // main quantity pair, following updateEntrySql below.
                Object[] entryParam = new Object[]{verifyPriceTaxDiff, verifyPriceTaxDiff, verifyLocPriceTaxDiff, verifyLocPriceTaxDiff, verifyQtyDiff, verifyQtyDiff, mainId, mainEntryId};
                sqlEntryParams.add(entryParam);
                setHeadVerifyRecord(headVerifyRecordMap, mainId, verifyPriceTaxDiff, verifyLocPriceTaxDiff);
            }
            for (Map.Entry<Long, VerifyRecordVO> entry : headVerifyRecordMap.entrySet()) {
                Long mainId = entry.getKey();
                VerifyRecordVO headVerifyRecordVo = entry.getValue();
                BigDecimal verifyPriceTaxDiff = headVerifyRecordVo.getVerifyPriceTaxDiff();
                BigDecimal verifyLocPriceTaxDiff = headVerifyRecordVo.getVerifyLocPriceTaxDiff();
                Object[] headParam = new Object[]{verifyPriceTaxDiff, verifyPriceTaxDiff, verifyLocPriceTaxDiff, verifyLocPriceTaxDiff, mainId};
                sqlHeadParams.add(headParam);
            }
            // This text differs from the quantity branch's head statement only in spacing, which
            // keeps the two as separate keys of sqlLists when both branches run.
            String updateHeadSql = "update t_ar_finarbill_e set finvoicedamt = finvoicedamt -?,funinvoicedamt = funinvoicedamt+?," +
                    " finvoicedlocalamt = finvoicedlocalamt - ? , funinvoicedlocalamt = funinvoicedlocalamt + ? " +
                    "where fid = ?";
            String updateEntrySql = "update t_ar_finarbillentry_e set finvoicedamt = finvoicedamt -?," +
                    " funinvoicedamt = funinvoicedamt +?, funinvoicedlocalamt = funinvoicedlocalamt + ?," +
                    " finvoicedlocalamt = finvoicedlocalamt - ?, finvoicedqty = finvoicedqty - ?, " +
                    "funinvoicedqty = funinvoicedqty + ? " +
                    "where fid = ? and fentryid = ?";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disMainParamByAmtList sqlHeadParams " +
                    sqlHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disMainParamByAmtList sqlEntryParams " +
                    sqlEntryParams.size());
            sqlLists.put(updateHeadSql,sqlHeadParams);
            sqlLists.put(updateEntrySql,sqlEntryParams);
        }
        if (disAsstParamByQtyList.size() > 0) {
            List<Object[]> sqlFinHeadParams = new ArrayList<>(disAsstParamByQtyList.size());
            List<Object[]> sqlFinEntryParams = new ArrayList<>(disAsstParamByQtyList.size());
            Map<Long, VerifyRecordVO> headVerifyRecordMap = new HashMap<>(8);
            for (VerifyRecordVO verifyRecordVO : disAsstParamByQtyList) {
                BigDecimal verifyAmtDiff = verifyRecordVO.getVerifyAmtDiff();
                BigDecimal verifyLocAmtDiff = verifyRecordVO.getVerifyLocAmtDiff();
                BigDecimal verifyTaxDiff = verifyRecordVO.getVerifyTaxDiff();
                BigDecimal verifyLocTaxDiff = verifyRecordVO.getVerifyLocTaxDiff();
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                BigDecimal verifyAsstQtyDiff = verifyRecordVO.getVerifyAsstQtyDiff();
                Long mainId = verifyRecordVO.getMainId();
                Long mainEntryId = verifyRecordVO.getMainEntryId();
                // Nine values bind in the order of updateFinArEntrySql: assist quantity, amount,
                // local amount, tax, local tax, local price-tax, price-tax, then billid and
                // billentryid. Every column in that statement is only decreased.
                Object[] finEntryParam = new Object[]{verifyAsstQtyDiff, verifyAmtDiff, verifyLocAmtDiff, verifyTaxDiff, verifyLocTaxDiff, verifyLocPriceTaxDiff, verifyPriceTaxDiff, mainId, mainEntryId};
                sqlFinEntryParams.add(finEntryParam);
                // Although these are assist VOs, the head totals are keyed by mainId, so they
                // reduce the issueinv columns of the billid head.
                setHeadVerifyRecord(headVerifyRecordMap, mainId, verifyPriceTaxDiff, verifyLocPriceTaxDiff);
            }
            for (Map.Entry<Long, VerifyRecordVO> entry : headVerifyRecordMap.entrySet()) {
                Long mainId = entry.getKey();
                VerifyRecordVO headVerifyRecordVo = entry.getValue();
                BigDecimal verifyLocPriceTaxDiff = headVerifyRecordVo.getVerifyLocPriceTaxDiff();
                BigDecimal verifyPriceTaxDiff = headVerifyRecordVo.getVerifyPriceTaxDiff();
                // Local price-tax comes first to match fissueinvreclocalamt, which precedes
                // fissueinvrecamt in the head statement.
                Object[] finHeadParam = new Object[]{verifyLocPriceTaxDiff, verifyPriceTaxDiff, mainId};
                sqlFinHeadParams.add(finHeadParam);
            }
            String updateFinArHeadSql = "update t_ar_finarbill_e set fissueinvreclocalamt = fissueinvreclocalamt - ?," +
                    "fissueinvrecamt = fissueinvrecamt - ? where fid =?";
            String updateFinArEntrySql = "update t_ar_finarbillentry_e set fissueinvqty = fissueinvqty -?," +
                    " fissueinvamt = fissueinvamt - ?,fissueinvlocalamt = fissueinvlocalamt -?, " +
                    "fissueinvtax = fissueinvtax - ?, fissueinvlocaltax = fissueinvlocaltax -?," +
                    "fissueinvreclocalamt = fissueinvreclocalamt - ?,fissueinvrecamt = fissueinvrecamt -? " +
                    "where fid = ? and fentryid =? ";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disAstParamByQtyList sqlFinHeadParams " +
                    sqlFinHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disAstParamByQtyList sqlFinEntryParams " +
                    sqlFinEntryParams.size());
            sqlLists.put(updateFinArHeadSql,sqlFinHeadParams);
            sqlLists.put(updateFinArEntrySql,sqlFinEntryParams);
        }
        if (disAsstParamByAmtList.size() > 0) {
            List<Object[]> sqlFinHeadParams = new ArrayList<>(disAsstParamByAmtList.size());
            List<Object[]> sqlFinEntryParams = new ArrayList<>(disAsstParamByAmtList.size());
            Map<Long, VerifyRecordVO> headVerifyRecordMap = new HashMap<>(8);
            for (VerifyRecordVO verifyRecordVO : disAsstParamByAmtList) {
                BigDecimal verifyAmtDiff = verifyRecordVO.getVerifyAmtDiff();
                BigDecimal verifyLocAmtDiff = verifyRecordVO.getVerifyLocAmtDiff();
                BigDecimal verifyTaxDiff = verifyRecordVO.getVerifyTaxDiff();
                BigDecimal verifyLocTaxDiff = verifyRecordVO.getVerifyLocTaxDiff();
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                BigDecimal verifyQtyDiff = verifyRecordVO.getVerifyMainQtyDiff();
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                Long mainId = verifyRecordVO.getMainId();
                Long mainEntryId = verifyRecordVO.getMainEntryId();
                // In this branch the fissueinvqty value comes from getVerifyMainQtyDiff, which
                // buildDisBillInfo fills with the entry's verifyqty. The quantity branch uses
                // assverifyqty. Price-tax binds first here and quantity last, matching the
                // statement below.
                Object[] updateEntryParam = new Object[]{verifyPriceTaxDiff, verifyAmtDiff, verifyLocAmtDiff, verifyTaxDiff, verifyLocTaxDiff, verifyLocPriceTaxDiff, verifyQtyDiff, mainId, mainEntryId};
                sqlFinEntryParams.add(updateEntryParam);
                setHeadVerifyRecord(headVerifyRecordMap, mainId, verifyPriceTaxDiff, verifyLocPriceTaxDiff);
            }
            for (Map.Entry<Long, VerifyRecordVO> entry : headVerifyRecordMap.entrySet()) {
                Long mainId = entry.getKey();
                VerifyRecordVO headVerifyRecordVo = entry.getValue();
                BigDecimal verifyLocPriceTaxDiff = headVerifyRecordVo.getVerifyLocPriceTaxDiff();
                BigDecimal verifyPriceTaxDiff = headVerifyRecordVo.getVerifyPriceTaxDiff();
                // Price-tax comes before local, because fissueinvrecamt comes first in this head
                // statement.
                Object[] updateHeadParam = new Object[]{verifyPriceTaxDiff, verifyLocPriceTaxDiff, mainId};
                sqlFinHeadParams.add(updateHeadParam);
            }
            String updateFinArHeadSql = "update t_ar_finarbill_e set fissueinvrecamt = fissueinvrecamt -?," +
                    " fissueinvreclocalamt = fissueinvreclocalamt - ? " +
                    "where fid = ?";
            String updateFinArEntrySql = "update t_ar_finarbillentry_e set fissueinvrecamt = fissueinvrecamt - ?," +
                    " fissueinvamt = fissueinvamt - ?,fissueinvlocalamt = fissueinvlocalamt -?, " +
                    "fissueinvtax = fissueinvtax - ?, fissueinvlocaltax = fissueinvlocaltax -?," +
                    "fissueinvreclocalamt = fissueinvreclocalamt - ?,fissueinvqty = fissueinvqty-? " +
                    "where fid = ? and fentryid =? ";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disAstParamByAmtList sqlFinHeadParams " +
                    sqlFinHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disAstParamByAmtList sqlFinEntryParams " +
                    sqlFinEntryParams.size());
            sqlLists.put(updateFinArHeadSql,sqlFinHeadParams);
            sqlLists.put(updateFinArEntrySql,sqlFinEntryParams);
        }
        // An empty list contributes no statement, so a call with all four lists empty returns an
        // empty map.
        return sqlLists;
    }


    /**
     * 通过核销类型构建红字记录单反写信息
     *
     * @param disMainParamByQtyList   主记录单按数量维度参数
     * @param disMainParamByAmtList   主记录单按金额维度参数
     * @param disAsstParamByQtyList 被核销记录单按数量维度参数
     * @param disAsstParamByAmtList 被核销记录单按金额维度参数
     * @param verifyTypeId         核销类型
     * @param recordEntrys         记录单分录
     */
    private void buildDisBillInfo(List<VerifyRecordVO> disMainParamByQtyList, List<VerifyRecordVO> disMainParamByAmtList, List<VerifyRecordVO> disAsstParamByQtyList, List<VerifyRecordVO> disAsstParamByAmtList, long verifyTypeId, DynamicObjectCollection recordEntrys) {

        // Every entry yields two VOs. The main VO carries only billid, billentryid, verifyqty and
        // the two price-tax amounts. The assist VO carries both sides' ids, the assist amounts and
        // taxes, and both quantities. The Diff fields hold the entry's verified values exactly as
        // read; the SQL then subtracts or adds them.
        for (DynamicObject recordEntry : recordEntrys) {
            VerifyRecordVO mainVerifyRecordVO = new VerifyRecordVO();
            long billId = recordEntry.getLong("billid");
            long billEntryId = recordEntry.getLong("billentryid");
            BigDecimal verifyQty = recordEntry.getBigDecimal("verifyqty");
            BigDecimal verifyPriceTax = recordEntry.getBigDecimal("verifypricetax");
            BigDecimal verifyLocPriceTax = recordEntry.getBigDecimal("verifylocpricetax");
            mainVerifyRecordVO.setMainId(billId);
            mainVerifyRecordVO.setMainEntryId(billEntryId);
            mainVerifyRecordVO.setVerifyPriceTaxDiff(verifyPriceTax);
            mainVerifyRecordVO.setVerifyLocPriceTaxDiff(verifyLocPriceTax);
            mainVerifyRecordVO.setVerifyMainQtyDiff(verifyQty);
            BigDecimal assVerifyAmt = recordEntry.getBigDecimal("assverifyamt");
            BigDecimal assVerifyLocAmt = recordEntry.getBigDecimal("assverifylocamt");
            BigDecimal assVerifyTax = recordEntry.getBigDecimal("assverifytax");
            BigDecimal assVerifyLocTax = recordEntry.getBigDecimal("assverifyloctax");
            BigDecimal assVerifyPriceTax = recordEntry.getBigDecimal("assverifypricetax");
            BigDecimal assVerifyLocPriceTax = recordEntry.getBigDecimal("assverifylocpricetax");
            BigDecimal assVerifyQty = recordEntry.getBigDecimal("assverifyqty");
            long assBillId = recordEntry.getLong("assbillid");
            long assBillEntryId = recordEntry.getLong("assbillentryid");
            VerifyRecordVO asstVerifyRecordVO = new VerifyRecordVO();
            asstVerifyRecordVO.setMainId(billId);
            asstVerifyRecordVO.setMainEntryId(billEntryId);
            asstVerifyRecordVO.setAsstId(assBillId);
            asstVerifyRecordVO.setAsstEntryId(assBillEntryId);
            asstVerifyRecordVO.setVerifyTaxDiff(assVerifyTax);
            asstVerifyRecordVO.setVerifyLocTaxDiff(assVerifyLocTax);
            asstVerifyRecordVO.setVerifyAmtDiff(assVerifyAmt);
            asstVerifyRecordVO.setVerifyLocAmtDiff(assVerifyLocAmt);
            asstVerifyRecordVO.setVerifyPriceTaxDiff(assVerifyPriceTax);
            asstVerifyRecordVO.setVerifyLocPriceTaxDiff(assVerifyLocPriceTax);
            // verifyqty is also stored as the main quantity on the assist VO, because the amount
            // branch of buildFinBackSql reads the issueinv quantity from there.
            asstVerifyRecordVO.setVerifyMainQtyDiff(verifyQty);
            asstVerifyRecordVO.setVerifyAsstQtyDiff(assVerifyQty);
            // A type id that matches neither CORE id drops both VOs. Callers pass only CORE
            // records, so in practice one of these branches is always taken.
            if (HXLB_AR_ORIGINAL_VERIFY_QTY_CORE.longValue() == verifyTypeId) {
                disMainParamByQtyList.add(mainVerifyRecordVO);
                disAsstParamByQtyList.add(asstVerifyRecordVO);
            } else if (HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE.longValue() == verifyTypeId) {
                disMainParamByAmtList.add(mainVerifyRecordVO);
                disAsstParamByAmtList.add(asstVerifyRecordVO);
            }
        }
    }

    private void disposeFinBill(DynamicObject[] finArBills, List<DynamicObject> arOriginalRecords) {
        logger.info("------ArOriginalUnWFRecordWriteOffPlugin.disposeFinBill.begin------");
        //主体应收开票单分录ID-应收原始单红蓝记录单行和AO记录单行
        Map<Long, List<DynamicObject>> entryIdRecordMap = new HashMap<>(arOriginalRecords.size());
        // One entry with e_iswrittenoff set switches the whole batch to dealWriteOffUnAudit,
        // including bills whose own record entries are not flagged.
        boolean writeOffUnAduit = false;

        for (DynamicObject redRecord : arOriginalRecords) {
            DynamicObjectCollection entrys = redRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long billEntryId = entry.getLong("billentryid");
                boolean isWrittenOff = entry.getBoolean("e_iswrittenoff");
                if (isWrittenOff) {
                    writeOffUnAduit = true;
                }
                // Entries are grouped by billentryid across all records, so two records that touch
                // the same bill entry share one list.
                List<DynamicObject> redRecordList = entryIdRecordMap.getOrDefault(billEntryId, new ArrayList<>(entrys.size()));
                redRecordList.add(entry);
                entryIdRecordMap.put(billEntryId, redRecordList);
            }
        }

        // The ids of the bills actually loaded drive the history query below.
        Set<Long> finArIdSet = Arrays.stream(finArBills).map(a -> a.getLong("id")).collect(Collectors.toSet());
        //历史核销反写发票信息AO记录单行
        Set<Long> curRecordIdSet = arOriginalRecords.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
        // Reads the write-off records that have entries on these bills. The rows expose entry
        // values under entry.* keys, which is how dealUnAudit reads them.
        DynamicObjectCollection historyRecordColl = QueryServiceHelper.query("ar_originalwfrecord", "id,entry.billentryid,entry.assinvoiceno,entry.assinvoicecode", new QFilter[]{new QFilter("entry.billid", "in", finArIdSet)});
        // Records of the current batch are removed, so the set holds only invoice numbers and
        // codes that other records still claim. It is built in both branches, but only dealUnAudit
        // uses it.
        Set<DynamicObject> historyRecordSet = historyRecordColl.stream().filter(a -> ! curRecordIdSet.contains(a.getLong("id"))).collect(Collectors.toSet());
        // Either branch edits entry fields in memory only; the head fields and the save follow in
        // doArHeadInvNoCode for every loaded bill.
        if (writeOffUnAduit) {
            logger.info("------ArOriginalUnWFRecordWriteOffPlugin.dealWriteOffUnAudit.begin------");
            dealWriteOffUnAudit(finArBills, entryIdRecordMap);
            logger.info("------ArOriginalUnWFRecordWriteOffPlugin.dealWriteOffUnAudit.end------");
        } else {
            logger.info("------ArOriginalUnWFRecordWriteOffPlugin.dealUnAudit.begin------");
            dealUnAudit(finArBills, entryIdRecordMap, historyRecordSet);
            logger.info("------ArOriginalUnWFRecordWriteOffPlugin.dealUnAudit.end------");
        }
        //保存发票号码编码
        doArHeadInvNoCode(finArBills);
        logger.info("------ArOriginalUnWFRecordWriteOffPlugin.disposeFinBill.end------");
    }

    /**
     * 更新应收发票单发票号码编码 - 冲销未审核场景
     *
     * @param finArBills
     * @param entryIdRecordMap 应收发票单红蓝记录单行和AO记录单行
     */
    private void dealWriteOffUnAudit(DynamicObject[] finArBills, Map<Long, List<DynamicObject>> entryIdRecordMap) {
        // Adds each grouped record entry's assinvoiceno and assinvoicecode back into the bill
        // entry's lists, which are separated by comma and space, and skips values already present.
        // Bill entries with no grouped rows keep their fields unchanged.
        for (DynamicObject finArBill : finArBills) {
            DynamicObjectCollection finArEntries = finArBill.getDynamicObjectCollection("entry");
            for (DynamicObject finArEntry : finArEntries) {
                Long entryId = finArEntry.getLong("id");
                String invoiceCode = finArEntry.getString("e_invoicecode");
                String invoiceNo = finArEntry.getString("e_invoiceno");
                // Splitting on ", " turns an empty field into a list holding one empty string,
                // which the removal inside the loop clears.
                List<String> inNosList = new ArrayList<>(Arrays.asList(invoiceNo.split(", ")));
                List<String> inCodesList = new ArrayList<>(Arrays.asList(invoiceCode.split(", ")));

                // Only entries named by the batch's billentryid values go on to be rewritten.
                List<DynamicObject> redRecordEntryList = entryIdRecordMap.get(entryId);
                if (ObjectUtils.isEmpty(redRecordEntryList)) {
                    continue;
                }
                for (DynamicObject entry : redRecordEntryList) {
                    // remove drops only the first empty string, so each pass clears at most one of
                    // them.
                    inCodesList.remove("");
                    inNosList.remove("");
                    String assinvoiceno = entry.getString("assinvoiceno");
                    String assinvoicecode = entry.getString("assinvoicecode");
                    // Numbers are tested with isNotEmpty but codes with isNotBlank, so a
                    // whitespace-only code is skipped while a whitespace-only number is added.
                    // Example: number field "A1" and a row with "B2" give "A1, B2"; a further row
                    // with "A1" changes nothing.
                    if (StringUtils.isNotEmpty(assinvoiceno) && !inNosList.contains(assinvoiceno)) {
                        inNosList.add(assinvoiceno);
                    }
                    if (StringUtils.isNotBlank(assinvoicecode) && !inCodesList.contains(assinvoicecode)) {
                        inCodesList.add(assinvoicecode);
                    }
                }
                // The lists are joined with the same ", " separator used to split them, so a later
                // split gives back the same items.
                finArEntry.set("e_invoicecode", String.join(", ", inCodesList));
                finArEntry.set("e_invoiceno", String.join(", ", inNosList));
            }
        }
    }

    /**
     * 更新应收发票单发票号码编码 - 反记录单场景
     *
     * @param finArBills       应收
     * @param entryIdRecordMap 应收发票单红蓝记录单行
     * @param historyRecordSet 除本记录单AO记录单行
     */
    private void dealUnAudit(DynamicObject[] finArBills, Map<Long, List<DynamicObject>> entryIdRecordMap, Set<DynamicObject> historyRecordSet) {
        //历史核销反写发票号
        Map<Long, Set<String>> entryIdInvNoMap = new HashMap<>(8);
        //历史核销反写发票代码
        Map<Long, Set<String>> entryIdInvCodeMap = new HashMap<>(8);
        //历史核销反写
        for (DynamicObject historyRecord : historyRecordSet) {
            // Flattens the history rows into per-bill-entry sets. Whatever getString returns, an
            // empty value included, is added to the set.
            long billEntryId = historyRecord.getLong("entry.billentryid");
            String invNo = historyRecord.getString("entry.assinvoiceno");
            Set<String> invNoSet = entryIdInvNoMap.getOrDefault(billEntryId, new HashSet<>(8));
            invNoSet.add(invNo);
            entryIdInvNoMap.put(billEntryId, invNoSet);
            // Codes are gathered with computeIfAbsent, which builds the same kind of set as the
            // getOrDefault-and-put used for numbers.
            entryIdInvCodeMap.computeIfAbsent(billEntryId, k -> new HashSet<>(8)).add(historyRecord.getString("entry.assinvoicecode"));
        }

        for (DynamicObject finArBill : finArBills) {
            DynamicObjectCollection finArEntries = finArBill.getDynamicObjectCollection("entry");
            for (DynamicObject finArEntry : finArEntries) {
                Long entryId = finArEntry.getLong("id");
                // A null set means no other record claims anything for this entry, so every
                // matching number and code may be removed.
                Set<String> invNoSet = entryIdInvNoMap.get(entryId);
                Set<String> invCodeSet = entryIdInvCodeMap.get(entryId);
                String invoiceCode = finArEntry.getString("e_invoicecode");
                String invoiceNo = finArEntry.getString("e_invoiceno");
                List<String> inNosList = new ArrayList<>(Arrays.asList(invoiceNo.split(", ")));
                List<String> inCodesList = new ArrayList<>(Arrays.asList(invoiceCode.split(", ")));

                // Bill entries the batch does not touch skip the set calls and keep their values.
                List<DynamicObject> redRecordEntryList = entryIdRecordMap.get(entryId);
                if (ObjectUtils.isEmpty(redRecordEntryList)) {
                    continue;
                }
                for (DynamicObject entry : redRecordEntryList) {
                    inCodesList.remove("");
                    inNosList.remove("");
                    String assinvoiceno = entry.getString("assinvoiceno");
                    String assinvoicecode = entry.getString("assinvoicecode");
                    // Walks the number list from the end so that removing index i does not shift
                    // the positions still to be visited. Codes are kept once each, not one per
                    // number, so a code is removed by its value.
                    for (int i = inNosList.size() - 1; i >= 0; i--) {
                        // Example: numbers "N1, N2", codes "C1", a batch row N2/C1 and a history
                        // row N1/C1 for this entry. N2 is removed, and C1 stays because history
                        // still holds it, giving "N1" and "C1".
                        if (!ObjectUtils.isEmpty(assinvoiceno) && assinvoiceno.equals(inNosList.get(i)) && (invNoSet == null || ! invNoSet.contains(assinvoiceno))) {
                            // An empty assinvoicecode, or one that another record still lists for
                            // the same entry, leaves the code list as it is.
                            if (!ObjectUtils.isEmpty(assinvoicecode) && (invCodeSet == null || !invCodeSet.contains(assinvoicecode))) {
                                // remove(Object) drops only the first equal code.
                                inCodesList.remove(assinvoicecode);
                            }
                            inNosList.remove(i);
                        }
                    }
                }
                finArEntry.set("e_invoicecode", String.join(", ", inCodesList));
                // If the batch removed every number, the field becomes an empty string, which
                // later splits back into one empty item.
                finArEntry.set("e_invoiceno", String.join(", ", inNosList));
            }
        }
    }

    /**
     * 构建反写单据头开票发票号码发票代码
     *
     * @param arBills
     */
    private void doArHeadInvNoCode(DynamicObject[] arBills) {
        // Rebuilds each head's invoicecode and invoiceno as the union of its entry values, then
        // saves all bills in a single call.
        for (DynamicObject arBill : arBills) {
            DynamicObjectCollection entrys = arBill.getDynamicObjectCollection("entry");
            // A HashSet merges values repeated across entries and keeps no fixed order, so the
            // head text may list values in a different order than the entries. Entries "A1, B2"
            // and "B2" give a head holding A1 and B2 once each.
            Set<String> headNosSet = new HashSet<>(entrys.size());
            Set<String> headCodesSet = new HashSet<>(entrys.size());
            for (DynamicObject entry : entrys) {
                String invCode = entry.getString("e_invoicecode");
                String invNo = entry.getString("e_invoiceno");
                List<String> inNosList = new ArrayList<>(Arrays.asList(invNo.split(", ")));
                List<String> inCodesList = new ArrayList<>(Arrays.asList(invCode.split(", ")));
                // Only the first empty string is removed; an entry field of "" adds nothing to the
                // head.
                inCodesList.remove("");
                inNosList.remove("");
                if (!ObjectUtils.isEmpty(inCodesList)) {
                    headCodesSet.addAll(inCodesList);
                }
                if (!ObjectUtils.isEmpty(inNosList)) {
                    headNosSet.addAll(inNosList);
                }
            }
            // An empty set joins to an empty string, which clears the head field.
            arBill.set("invoicecode", String.join(", ", headCodesSet));
            arBill.set("invoiceno", String.join(", ", headNosSet));
        }
        // The save persists both the entry edits made by the deal methods and these head values,
        // and it runs even when no field changed.
        SaveServiceHelper.save(arBills);
    }

    /**
     * Accumulates price-tax and local price-tax per head id into one VerifyRecordVO. A total that
     * is null or zero is replaced by the incoming value instead of added to, which gives the same
     * sum for zero; for example, 100 then -30 gives 70. A null incoming value is stored as-is
     * while the total is null or zero, but BigDecimal.add throws NullPointerException if a null
     * arrives after a non-zero total.
     */
    private void setHeadVerifyRecord(Map<Long, VerifyRecordVO> headVerifyRecordMap, Long headId, BigDecimal verifyPriceTaxDiff, BigDecimal verifyLocPriceTaxDiff) {
        // getOrDefault creates a fresh VO for a head not yet seen, and the put at the end stores
        // it so that later calls for the same head add to it.
        VerifyRecordVO headVerifyRecord = headVerifyRecordMap.getOrDefault(headId, new VerifyRecordVO());
        BigDecimal headVerifyPriceTaxDiff = headVerifyRecord.getVerifyPriceTaxDiff();
        BigDecimal headVerifyLocPriceTaxDiff = headVerifyRecord.getVerifyLocPriceTaxDiff();
        if (headVerifyPriceTaxDiff != null && headVerifyPriceTaxDiff.compareTo(BigDecimal.ZERO) != 0) {
            headVerifyRecord.setVerifyPriceTaxDiff(headVerifyPriceTaxDiff.add(verifyPriceTaxDiff));
        } else {
            headVerifyRecord.setVerifyPriceTaxDiff(verifyPriceTaxDiff);
        }
        if (headVerifyLocPriceTaxDiff != null && headVerifyLocPriceTaxDiff.compareTo(BigDecimal.ZERO) != 0) {
            headVerifyRecord.setVerifyLocPriceTaxDiff(headVerifyLocPriceTaxDiff.add(verifyLocPriceTaxDiff));
        } else {
            headVerifyRecord.setVerifyLocPriceTaxDiff(verifyLocPriceTaxDiff);
        }
        headVerifyRecordMap.put(headId, headVerifyRecord);
    }

}
