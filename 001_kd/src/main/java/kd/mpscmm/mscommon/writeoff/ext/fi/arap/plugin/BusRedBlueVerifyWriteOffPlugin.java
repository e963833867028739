/*
 * Implements red-blue write-off for AR or AP business bills: once write-off records exist, it
 * reverses the verified source lines by pushing offsetting copies of the business bills, then
 * links those copies back to the records. kdtxWfPlugin drives the work in order. It reloads the
 * records, loads the business bills they reference, and fills and saves each record's quantities
 * and amounts. It then works out the reversal amount per source line and pushes the bills in
 * size-limited batches. Each batch is recalculated, numbered, submitted and audited, and the new
 * bill and line ids are written back to the records. The isAr flag is set at the start of that run
 * and read by every later step to pick AR or AP entity and field names.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualAutoWfReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BOTPHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.OperationHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.UnitConvertHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.price.IPriceCalculate;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.price.PriceLocalCalculator;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.price.PriceTotalCalculator;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.price.TaxUnitPriceCalculator;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.price.UnitPriceCalculator;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 红蓝冲销（前向冲销后向核销）插件
 */
public class BusRedBlueVerifyWriteOffPlugin extends AbstractWriteOffExtPlugin implements IWriteOffPlugin, IKdtxWfPlugin {

    /**
     * Shared logger that traces progress and record and bill counts through the whole write-off
     * run.
     */
    private static final Log logger = LogFactory.getLog(BusRedBlueVerifyWriteOffPlugin.class);
    /**
     * Set from the first record's entity type at the start of kdtxWfPlugin, so every private step
     * after that reads the same AR or AP choice for the whole run.
     */
    private boolean isAr;
    //1-自动核销，2、3-手动核销
    private String wfMode;
    //单批次核销限制数量
    private Integer batchLimit = 20000;

    /**
     * The mode string is kept as given and only read later by beforeWfRecordGenerate; it is not
     * checked here.
     */
    public BusRedBlueVerifyWriteOffPlugin(String wfMode) {
        this.wfMode = wfMode;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Registers this plugin for four write-off types: quantity-based and amount-based
        // business-bill write-off, each for AP and for AR.
        return CommonUtils.getIdSet(
                WriteOffTypeIdConst.HXLB_AP_BUSBILL_QTY,
                WriteOffTypeIdConst.HXLB_AP_BUSBILL_AMOUNT,
                WriteOffTypeIdConst.HXLB_AR_BUSBILL_QTY,
                WriteOffTypeIdConst.HXLB_AR_BUSBILL_AMOUNT
        );
    }

    /**
     * Stamps the verify type on a record before it is generated, based on the mode passed to the
     * constructor.
     */
    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill) {
        // Modes "2" and "3" both map to manual. Mode "1" maps to auto. Any other value, including
        // null, leaves verifytype as it already is.
        if ("2".equals(wfMode)) {
            recordBill.set("verifytype", "manual");
        } else if ("3".equals(wfMode)) {
            recordBill.set("verifytype", "manual");
        } else if ("1".equals(wfMode)) {
            recordBill.set("verifytype", "auto");
        }

    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        // This hook only logs its start and end; the records are not changed at this stage.
        logger.info("BusRedBlueVerifyWriteOffPlugin.afterWfRecordStrategy start");
        logger.info("BusRedBlueVerifyWriteOffPlugin.afterWfRecordStrategy end");
    }

    /**
     * 核销记录生成后
     * 1.填充并保存核销记录的数量、金额
     * 2.原始业务单下推冲销单，冲销单直接提交、审核
     * 3.将冲销单id、行id存入核销记录
     */
    @Override
    public void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> param) {
        logger.info("BusRedBlueVerifyWriteOffPlugin.kdtxWfPlugin start");
        // An empty list returns at once, before records.get(0) is used to work out AR or AP.
        if(records.size() == 0){
            return;
        }
        // Must run first, because every helper called below reads isAr to pick entity and field
        // names.
        isAr = isAr(records.get(0));
        //重新加载
        DynamicObject[] recordArray = BusinessDataServiceHelper.load(
                records.stream().map(record -> record.getLong("id")).toArray(Object[]::new),
                records.get(0).getDynamicObjectType());
        // The reloaded copies, not the caller's objects, are filled, saved and updated from here
        // on.
        List<DynamicObject> verifyRecords = new ArrayList<>(recordArray.length);
        verifyRecords.addAll(Arrays.asList(recordArray));

        logger.info("BusRedBlueVerifyWriteOffPlugin.afterWfRecordStrategy reload records size"+records.size());
        //获取待下推流程的业务单
        DynamicObject[] busBills = getNeedPushBusBills(verifyRecords);
        //填充核销记录的业务数字部分、保存核销记录
        Map<Long, BusEntryParam> busEntryMap = getBusEntryParamMap(busBills);
        // The records must be filled and saved before executeWoff, because getPushedEntryParamMap
        // reads the asstamount and asstverifyqty values set here.
        fillAndSaveVerifyRecord(verifyRecords, busEntryMap);
        //下推业务单据并执行冲销
        List<Long> needPushBusBillIds = Arrays.stream(busBills).map(busBill -> busBill.getLong("id")).collect(Collectors.toList());
        // Only the bills loaded above are pushed, so a bill id whose bill does not load is never
        // pushed.
        executeWoff(needPushBusBillIds, verifyRecords, param);
        logger.info("BusRedBlueVerifyWriteOffPlugin.kdtxWfPlugin end");
    }


    @Override
    public Map<String, Object> getKdtxWfPluginParam(List<Map<String, Object>> recordMapping) {
        // Builds the parameter map handed back to kdtxWfPlugin as its param argument, where
        // executeWoff later reads the bizdate entry.
        Map<String, Object> paramMap = new HashMap<>(8);
        WriteOffExecuteContext executeContext = this.getExecuteContext();
        //塞入人工、自动电子流传过来的参数
        IWriteOffReqParam reqParam = executeContext.getReqParam();
        // Only manual or auto request parameters are copied. For any other request type the map
        // stays empty, so the pushed bills get no bizdate.
        if (reqParam instanceof ManualAutoWfReqParam) {
            ManualAutoWfReqParam manualAutoWfReqParam = (ManualAutoWfReqParam) reqParam;
            for (Map.Entry<String, Object> entry : manualAutoWfReqParam.getParams().entrySet()) {
                paramMap.put(entry.getKey(), entry.getValue());
            }
        }
        return paramMap;
    }

    /**
     * Collects the ids of both sides of every record entry and loads those business bills, with
     * just the fields needed to fill records and to choose the bills to push.
     */
    private DynamicObject[] getNeedPushBusBills(List<DynamicObject> records) {
        //主、被核销单据id
        Set<Long> busBillIds = new HashSet<>(8);
        for (DynamicObject recordBill : records) {
            DynamicObjectCollection entries = recordBill.getDynamicObjectCollection("entry");
            logger.info("getNeedPushBusBills.entries"+entries.size());
            for (DynamicObject entry : entries) {
                long mainBillId = entry.getLong("billid");
                long asstBillId = entry.getLong("assbillid");
                logger.info("getNeedPushBusBills.mainBillId:"+mainBillId+",asstBillId："+asstBillId);
                // The set removes duplicates, so a bill on several entries, or on both sides of
                // one entry, is loaded and later pushed only once.
                busBillIds.add(mainBillId);
                busBillIds.add(asstBillId);
            }
        }

        // The AR bus bill entity is used unless the records came from the AP verify-record entity.
        String busBillEntity = isAr ? "ar_busbill" : "ap_busbill";
        //加载用于填充核销记录的业务单据
        return BusinessDataServiceHelper.load(busBillEntity,
                "id,entryid,quotation,exchangerate,currency," +
                        "basecurrency,e_unitcoefficient,e_measureunit,e_baseunit," +
                        "e_actunitprice,e_acttaxunitprice,billstatus",
                new QFilter[]{new QFilter("id", "in", busBillIds)});
    }

    /**
     * Flattens the loaded bills into one map keyed by bill entry id. Each entry copies its bill's
     * header values (rate, quotation, currency precisions) next to its own unit and price values.
     */
    private Map<Long, BusEntryParam> getBusEntryParamMap(DynamicObject[] busBills) {
        Map<Long, BusEntryParam> busEntryMap = new HashMap<>(8);
        for (DynamicObject busBill : busBills) {
            logger.info("getBusEntryParamMap.busBill id:"+busBill.getLong("id")+",status："+busBill.getString("billstatus"));
            DynamicObjectCollection entries = busBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                BusEntryParam param = new BusEntryParam();
                param.exchangerate = busBill.getBigDecimal("exchangerate");
                param.quotation = busBill.getString("quotation");
                DynamicObject currency = busBill.getDynamicObject("currency");
                // When a currency is missing, precision defaults to 2 decimals; the base currency
                // below does the same.
                param.currencyPrecision = currency == null ? 2 : currency.getInt("amtprecision");
                DynamicObject basecurrency = busBill.getDynamicObject("basecurrency");
                param.baseCurrencyPrecision = basecurrency == null ? 2 : basecurrency.getInt("amtprecision");
                param.unitcoefficient = entry.getBigDecimal("e_unitcoefficient");
                param.actunitprice = entry.getBigDecimal("e_actunitprice");
                param.measureUnit = entry.getDynamicObject("e_measureunit");
                param.baseUnit=entry.getDynamicObject("e_baseunit");
                // Keys are entry ids, which the fill methods look up by the records' billentryid
                // and assbillentryid.
                busEntryMap.put(entry.getLong("id"), param);
            }
        }
        return busEntryMap;
    }

    /**
     * Fills each record entry by amount or by quantity, depending on its record's payment
     * property. All records are then saved in one call.
     */
    private void fillAndSaveVerifyRecord(List<DynamicObject> records, Map<Long, BusEntryParam> busEntryMap) {
        for (DynamicObject recordBill : records) {
            DynamicObject payProperty = recordBill.getDynamicObject("payproperty");
            // The choice is made once per record, so every entry of one record is filled the same
            // way.
            boolean isAmtFlag = payProperty.getBoolean("isbasedonamt");
            DynamicObjectCollection entries = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                //金额核销
                if (isAmtFlag) {
                    fillVerifyRecordByAmt(entry, busEntryMap);
                } else {
                    fillVerifyRecordByQty(entry, busEntryMap);
                }
            }
        }
        // Saved here so the values are stored before the reversal bills are pushed and audited.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * Amount-based fill. The entry's qty and assqty values are treated as amounts, and the verify
     * quantities are fixed at 1 for the main side and -1 for the assisted side.
     */
    private void fillVerifyRecordByAmt(DynamicObject entry, Map<Long, BusEntryParam> busEntryMap) {
        BigDecimal mainVerifyValue = entry.getBigDecimal("qty");
        BigDecimal asstVerifyValue = entry.getBigDecimal("assqty");
        BusEntryParam mainParam = busEntryMap.get(entry.getLong("billentryid"));
        BigDecimal mainVerifyQty = new BigDecimal(1);
        entry.set("verifyqty", mainVerifyQty);
        // Base quantity is derived from the fixed quantity of 1 with the main line's unit
        // coefficient and base unit.
        entry.set("baseqty", UnitConvertHelper.getBaseunitqty(mainVerifyQty, mainParam.unitcoefficient, mainParam.baseUnit));
        // The amount is rounded half-up to the main currency precision, for example 123.456 at
        // precision 2 gives 123.46.
        BigDecimal mainAmount = mainVerifyValue.setScale(mainParam.currencyPrecision, RoundingMode.HALF_UP);
        entry.set("amount", mainAmount);
        entry.set("localamount", getLocalAmt(mainAmount, mainParam.quotation, mainParam.exchangerate, mainParam.baseCurrencyPrecision));

        BusEntryParam asstParam = busEntryMap.get(entry.getLong("assbillentryid"));
        // The assisted side mirrors the main side with a fixed quantity of -1 and its own bill
        // line's currency, rate and unit values.
        BigDecimal asstVerifyQty = new BigDecimal(-1);
        entry.set("asstverifyqty", asstVerifyQty);
        entry.set("asstbaseqty", UnitConvertHelper.getBaseunitqty(asstVerifyQty, asstParam.unitcoefficient, asstParam.baseUnit));
        BigDecimal asstAmount = asstVerifyValue.setScale(asstParam.currencyPrecision, RoundingMode.HALF_UP);
        entry.set("asstamount", asstAmount);
        entry.set("asstlocalamount", getLocalAmt(asstAmount, asstParam.quotation, asstParam.exchangerate, asstParam.baseCurrencyPrecision));
    }

    /**
     * Quantity-based fill. Each side's quantity is rounded by its unit's rule, and amount is
     * rounded quantity times actual unit price. For example, 3.456 at half-up precision 2 gives
     * 3.46, times price 10.5 gives 36.33, and at direct rate 7 the local amount is 254.31.
     */
    private void fillVerifyRecordByQty(DynamicObject entry, Map<Long, BusEntryParam> busEntryMap) {
        BigDecimal mainVerifyValue = entry.getBigDecimal("qty");
        BigDecimal asstVerifyValue = entry.getBigDecimal("assqty");
        //填充主数量部分
        BusEntryParam mainParam = busEntryMap.get(entry.getLong("billentryid"));
        // Rounding happens before the multiply, so the amount matches the stored quantity rather
        // than the unrounded one.
        BigDecimal mainVerifyQty = getQtyByUnitPrecision(mainVerifyValue, mainParam.measureUnit);
        entry.set("verifyqty", mainVerifyQty);
        entry.set("baseqty", UnitConvertHelper.getBaseunitqty(mainVerifyQty, mainParam.unitcoefficient, mainParam.baseUnit));
        BigDecimal mainAmount = mainVerifyQty.multiply(mainParam.actunitprice).setScale(mainParam.currencyPrecision, RoundingMode.HALF_UP);
        entry.set("amount", mainAmount);
        entry.set("localamount", getLocalAmt(mainAmount, mainParam.quotation, mainParam.exchangerate, mainParam.baseCurrencyPrecision));
        //做被核销负数数量部分
        BusEntryParam asstParam = busEntryMap.get(entry.getLong("assbillentryid"));
        // The assisted side keeps its own sign, which is negative for the red line being verified.
        BigDecimal asstVerifyQty = getQtyByUnitPrecision(asstVerifyValue, asstParam.measureUnit);
        entry.set("asstverifyqty", asstVerifyQty);
        entry.set("asstbaseqty", UnitConvertHelper.getBaseunitqty(asstVerifyQty, asstParam.unitcoefficient, asstParam.baseUnit));
        BigDecimal asstAmount = asstVerifyQty.multiply(asstParam.actunitprice).setScale(asstParam.currencyPrecision, RoundingMode.HALF_UP);
        entry.set("asstamount", asstAmount);
        entry.set("asstlocalamount", getLocalAmt(asstAmount, asstParam.quotation, asstParam.exchangerate, asstParam.baseCurrencyPrecision));
    }

    /**
     * Pushes reversal bills for all involved source bills in batches, then writes each record
     * entry's reversal bill id and line id for both sides, and updates the records.
     */
    private void executeWoff(List<Long> busBillIds, List<DynamicObject> records, Map<String, Object> param) {
        //源单行对应冲销单需冲销部分的数据
        Map<Long, PushedEntryParam> pushedEntryParamMap = getPushedEntryParamMap(records);
        //源单行id 对应 冲销单id、行id
        Map<Long, BusWoffBillInfo> srcEntryIdToBusWoffInfo = new HashMap<>(8);

        //下推插件只需要用到核销日期
        Map<String, String> paramMap = new HashMap<>(2);
        // Only bizdate is carried over from the caller's parameters, as a string. The two fixed
        // flags added after it tell the push to run in batch mode as a self write-off.
        for(Map.Entry<String, Object> entry : param.entrySet()) {
            if("bizdate".equals(entry.getKey())){
                paramMap.put(entry.getKey(), entry.getValue().toString());
            }
        }
        logger.info(paramMap.toString());
        paramMap.put("woffmode", "batch");
        paramMap.put("isselfwoff", "true");

        String busBillEntity = isAr ? "ar_busbill" : "ap_busbill";

        // 获取每个业务单据的分录ID集合
        QFilter filter = new QFilter("id", "in", busBillIds);
        // The query gives one row per bill entry, so a bill appears once for each of its lines.
        DynamicObjectCollection busBillColl = QueryServiceHelper.query(busBillEntity, "id,entry.id", new QFilter[]{filter});

        Map<Long,Set> billEntryIdMap = getBillEntryIdMap(busBillColl);

        // 按每批分录数上限batchLimit进行批次处理
        List<Long> needWoffBillIds = new ArrayList<>();
        int count = 0;

        // Bills are grouped into batches whose total line count stays within batchLimit. For
        // example, with a limit of 20000 and bills of 12000, 9000, 25000 and 5000 lines in map
        // order: the 12000 bill is pushed when the 9000 one would go over; the 25000 bill is
        // pushed alone; the 9000 and 5000 bills form the last batch. Map order is hash order, so
        // the grouping can change from run to run.
        for (Map.Entry<Long,Set> entry : billEntryIdMap.entrySet()) {
            int entryIdSize = entry.getValue().size();
            Long billId = entry.getKey();

            // A bill larger than the limit is pushed on its own at once, without touching the
            // running batch or its count.
            if (entryIdSize > batchLimit){
                // 单个单据分录数超过上限，单独处理该单据
                List<Long> singleWoffBill = new ArrayList<>();
                singleWoffBill.add(billId);
                executeWoffInBatches(singleWoffBill,pushedEntryParamMap,srcEntryIdToBusWoffInfo,paramMap,busBillEntity) ;
            } else {
                if (count + entryIdSize > batchLimit) {
                    // 超过上限，执行当前批次并重置计数
                    executeWoffInBatches(needWoffBillIds,pushedEntryParamMap,srcEntryIdToBusWoffInfo,paramMap,busBillEntity);
                    needWoffBillIds.clear();
                    // The count restarts at the size of the bill that opened the new batch, not at
                    // zero.
                    count = entryIdSize;
                    needWoffBillIds.add(billId);
                } else {
                    needWoffBillIds.add(billId);
                    count += entryIdSize;
                }
            }
        }

        // 执行最后一批单据（可能不满上限）
        executeWoffInBatches(needWoffBillIds,pushedEntryParamMap,srcEntryIdToBusWoffInfo,paramMap,busBillEntity);




        // Every record entry's two source lines are expected to have a reversal line by now,
        // because both were put into pushedEntryParamMap and their bills were pushed.
        for (DynamicObject record : records) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long mainEntryId = entry.getLong("billentryid");
                long asstEntryId = entry.getLong("assbillentryid");
                BusWoffBillInfo mainWoffBillInfo = srcEntryIdToBusWoffInfo.get(mainEntryId);
                BusWoffBillInfo asstWoffBillInfo = srcEntryIdToBusWoffInfo.get(asstEntryId);
                entry.set("woffbillid", mainWoffBillInfo.id);
                entry.set("woffbillentryId", mainWoffBillInfo.entryId);
                entry.set("asstwoffbillid", asstWoffBillInfo.id);
                entry.set("asstwoffbillentryId", asstWoffBillInfo.entryId);
            }
        }
        // Uses update rather than save, because the records were saved earlier and only the
        // reversal link fields change here.
        SaveServiceHelper.update(records.toArray(new DynamicObject[0]));

    }
    /**
     * 辅助方法：按单据ID归集分录ID集合
     */
    private Map<Long, Set> getBillEntryIdMap(DynamicObjectCollection busBillColl) {
        // 使用HashMap存储每个单据ID对应的分录ID集合
        Map<Long, Set> res = new HashMap<>();
        for (DynamicObject busBill : busBillColl) {
            if(res.containsKey(busBill.getLong("id"))){
                // A repeated bill id only adds its entry id to the existing set, so duplicate rows
                // do not raise the count.
                res.get(busBill.getLong("id")).add(busBill.getLong("entry.id"));
            }else{
                Set entryIdSet = new HashSet();
                entryIdSet.add(busBill.getLong("entry.id"));
                res.put(busBill.getLong("id"),entryIdSet);
            }
        }
        return res;
    }

    /**
     * 辅助方法：执行一批单据的下推、提交、审核等操作
     */
    private void executeWoffInBatches(List<Long> busBillIds,Map<Long, PushedEntryParam> pushedEntryParamMap,Map<Long, BusWoffBillInfo> srcEntryIdToBusWoffInfo,Map<String, String> paramMap,String busBillEntity) {
        //下推蓝单对应生成冲销单据
        String arWriteoffRuleId = "697561685841434624";
        String apWriteoffRuleId = "712748085842822144";
        if(busBillIds == null || busBillIds.size() == 0){
            return;
        }
        // Pushes each source bill into a new bill of the same entity. The conversion rule id is
        // picked by isAr from the two ids above.
        List<DynamicObject> pushedBusBills = BOTPHelper.push(busBillEntity, busBillEntity,
        isAr ? arWriteoffRuleId : apWriteoffRuleId, busBillIds,paramMap);
        logger.info("BusRedBlueVerifyWriteOffPlugin.executeWoff.pushed bill size:"+pushedBusBills.size());
        for (DynamicObject pushedBusBill : pushedBusBills) {
            DynamicObject payProperty = pushedBusBill.getDynamicObject("payproperty");
            // Each pushed bill reads its own payment property, so amount or quantity recalculation
            // is chosen per bill.
            boolean isAmtFlag = payProperty.getBoolean("isbasedonamt");
            DynamicObjectCollection entries = pushedBusBill.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> itr = entries.iterator();
            while (itr.hasNext()) {
                DynamicObject entry = itr.next();
                long srcEntryId = entry.getLong("e_srcentryid");
                // Pushed lines are matched to their source lines through e_srcentryid.
                PushedEntryParam pushedEntryParam = pushedEntryParamMap.get(srcEntryId);
                if (pushedEntryParam == null) {
                    // 源单行不在核销记录中，无需冲销，删除该行
                    itr.remove();
                } else {
                    if (isAmtFlag) {
                        BigDecimal needWoffAmt = pushedEntryParam.entryNeedWoffAmt;
                        //按金额整单重算
                        recalculateEntryByAmt(pushedBusBill, entry, needWoffAmt);
                    } else {
                        BigDecimal needWoffQty = pushedEntryParam.entryNeedWoffQty;
                        //按数量整单重算
                        recalculateEntryByQty(pushedBusBill, entry, needWoffQty);
                    }
                }
            }

            // Header totals are rebuilt only after lines are removed and recalculated, so they add
            // up just the remaining reversal lines.
            recalculateHead(pushedBusBill);
        }
        //单据编号
        setBusBillNumber(pushedBusBills);

        //提交
        OperateOption option = OperateOption.create();
        // The same option set is used for both submit and audit.
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("iswoff", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        OperationResult submitResult = OperationServiceHelper.executeOperate("nocontrolsubmit", busBillEntity, pushedBusBills.toArray(new DynamicObject[0]), option);
        OperationHelper.assertResult(submitResult);

        // Only bills that submitted successfully are audited.
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", busBillEntity, submitResult.getSuccessPkIds().toArray(), option);
        OperationHelper.assertResult(auditResult);

        // Only audited bills are reloaded, so only they are flagged and mapped below.
        DynamicObject[] busWoffBills = BusinessDataServiceHelper.load(busBillEntity, "id,entryid,e_srcentryid,isverifybusiness",
                new QFilter[]{new QFilter("id", "in", auditResult.getSuccessPkIds())});
        for (DynamicObject woffBusBill : busWoffBills) {
            // Marks each reversal bill as created by business verification before its line links
            // are collected.
            woffBusBill.set("isverifybusiness", Boolean.TRUE);
        }
        SaveServiceHelper.update(busWoffBills);

        for (DynamicObject busWoffBill : busWoffBills) {
            long busWoffBillId = busWoffBill.getLong("id");
            DynamicObjectCollection entries = busWoffBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("id");
                long srcEntryId = entry.getLong("e_srcentryid");
                BusWoffBillInfo info = new BusWoffBillInfo();
                info.id = busWoffBillId;
                info.entryId = entryId;
                // A later batch with the same source entry id would overwrite an earlier entry,
                // but the batches hold disjoint bill ids.
                srcEntryIdToBusWoffInfo.put(srcEntryId, info);
            }
        }


    }

    /**
     * Works out, for each source line, the signed amount and quantity its reversal line must
     * carry. Each record entry adds to both of its sides, and several entries on the same line are
     * summed.
     */
    private Map<Long, PushedEntryParam> getPushedEntryParamMap(List<DynamicObject> records) {
        //使用被核销数量、金额来确定冲销数量、金额
        Map<Long, PushedEntryParam> entryParamMap = new HashMap<>(8);
        for (DynamicObject recordBill : records) {
            DynamicObjectCollection entries = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long mainEntryId = entry.getLong("billentryid");
                long asstEntryId = entry.getLong("assbillentryid");
                //以被核销方的数量、金额为基准，主单行取其相反数
                PushedEntryParam entryParam = new PushedEntryParam();
                // The assisted side's verified amount and quantity are the base values for both
                // sides.
                entryParam.entryNeedWoffAmt = entry.getBigDecimal("asstamount");
                entryParam.entryNeedWoffQty = entry.getBigDecimal("asstverifyqty");

                PushedEntryParam mainEntryParam = entryParamMap.get(mainEntryId);
                if (mainEntryParam == null) {
                    PushedEntryParam entryParamReverse = new PushedEntryParam();
                    // The main side takes the negated value. For example, assisted values of -100
                    // and -5 give main 100 and 5 and assisted -100 and -5; a second entry with
                    // assisted -40 and -2 on the same main line brings main to 140 and 7.
                    entryParamReverse.entryNeedWoffAmt = entryParam.entryNeedWoffAmt.negate();
                    entryParamReverse.entryNeedWoffQty = entryParam.entryNeedWoffQty.negate();
                    entryParamMap.put(mainEntryId, entryParamReverse);
                } else {
                    mainEntryParam.entryNeedWoffAmt = mainEntryParam.entryNeedWoffAmt.add(entryParam.entryNeedWoffAmt.negate());
                    mainEntryParam.entryNeedWoffQty = mainEntryParam.entryNeedWoffQty.add(entryParam.entryNeedWoffQty.negate());
                }

                PushedEntryParam asstEntryParam = entryParamMap.get(asstEntryId);
                if (asstEntryParam == null) {
                    // The first entry for an assisted line stores its entryParam object directly,
                    // so later entries for that line add into the same object.
                    entryParamMap.put(asstEntryId, entryParam);
                } else {
                    asstEntryParam.entryNeedWoffAmt = asstEntryParam.entryNeedWoffAmt.add(entryParam.entryNeedWoffAmt);
                    asstEntryParam.entryNeedWoffQty = asstEntryParam.entryNeedWoffQty.add(entryParam.entryNeedWoffQty);
                }
            }
        }
        return entryParamMap;
    }


    /**
     * Rebuilds a reversal line for quantity-based write-off. The quantity is the negated need
     * value, for example need 5 gives -5, and all amount, tax, open and uninvoiced fields are
     * recomputed from that quantity.
     */
    private void recalculateEntryByQty(DynamicObject busBill, DynamicObject entry, BigDecimal needWoffQty) {
        BigDecimal billQty = entry.getBigDecimal("e_quantity");
        BigDecimal woffBillQty = needWoffQty.negate();
        // When the pushed line already has exactly the target quantity, the pushed values stay and
        // nothing is recomputed.
        if (billQty.compareTo(woffBillQty) == 0) {
            return;
        }

        BigDecimal exchangerate = busBill.getBigDecimal("exchangerate");
        boolean includeTax = busBill.getBoolean("isincludetax");
        DynamicObject currency = busBill.getDynamicObject("currency");
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        DynamicObject basecurrency = busBill.getDynamicObject("basecurrency");
        int baseScale = basecurrency == null ? 2 : basecurrency.getInt("amtprecision");
        String quotation = busBill.getString("quotation");
        BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
        String discountMode = entry.getString("e_discountmode");
        BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
        BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
        BigDecimal unitCoefficient = entry.getBigDecimal("e_unitcoefficient");
        DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");

        IPriceCalculate calculator;
        // Tax-inclusive bills price from the tax-inclusive unit price; other bills price from the
        // net unit price.
        if (includeTax) {
            BigDecimal taxUnitPrice = entry.getBigDecimal("e_taxunitprice");

            //保持折扣率一定
            if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                // In TOTAL mode with a non-zero rate, the discount is rate times the new quantity
                // at base precision. For example, rate 2 and quantity -5 give -10.00.
                discountAmt = discountRate.multiply(woffBillQty).setScale(baseScale, RoundingMode.HALF_UP);
            }

            calculator = new TaxUnitPriceCalculator(
                    woffBillQty, taxUnitPrice, taxRate, discountMode, discountRate,
                    scale, BigDecimal.ZERO, discountAmt
            );
        } else {
            BigDecimal unitPrice = entry.getBigDecimal("e_unitprice");

            //保持折扣率一定
            if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
                // The net-price case also scales by one plus the tax rate as a percent. For
                // example, rate 2, quantity -5 and tax 13 give -10 × 1.13 = -11.30.
                discountAmt = discountRate.multiply(woffBillQty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100)))).setScale(baseScale, RoundingMode.HALF_UP);
            }

            calculator = new UnitPriceCalculator(
                    woffBillQty, unitPrice, taxRate, discountMode, discountRate,
                    scale, BigDecimal.ZERO, discountAmt
            );
        }

        // Wraps the original-currency calculation and converts its results to local currency using
        // the bill's rate, quotation and base precision.
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangerate, baseScale, quotation);
        localCalculator.calculate();

        entry.set("e_tax", localCalculator.getTax());
        entry.set("e_taxlocalamt", localCalculator.getTaxlocal());
        entry.set("e_discountamount", localCalculator.getDiscountamount());
        entry.set("e_amount", localCalculator.getAmount());
        entry.set("e_localamt", localCalculator.getAmountlocal());
        // AR stores the price-and-tax total in receivable fields and AP in price-tax-total fields;
        // recalculateHead reads the same pair.
        entry.set(isAr ? "e_recamount" : "e_pricetaxtotal", localCalculator.getPricetaxtotal());
        entry.set(isAr ? "e_reclocalamt" : "e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal());

        // Uninvoiced and unwritten-off balances start equal to the new full totals, so the whole
        // reversal line stays open.
        entry.set("e_uninvoicedamt", localCalculator.getPricetaxtotal());
        entry.set("e_uninvoicedlocamt", localCalculator.getPricetaxtotallocal());

        entry.set("e_unwoffamt", localCalculator.getPricetaxtotal());
        entry.set("e_unwofflocamt", localCalculator.getPricetaxtotallocal());
        entry.set("e_unwofftax", localCalculator.getTax());
        entry.set("e_unwofftaxlocal", localCalculator.getTaxlocal());
        entry.set("e_unwoffnotaxamt", localCalculator.getAmount());
        entry.set("e_unwoffnotaxlocamt", localCalculator.getAmountlocal());

        entry.set("e_uninvnotaxamt", localCalculator.getAmount());
        entry.set("e_uninvnotaxlocalamt", localCalculator.getAmountlocal());

        entry.set("e_quantity", woffBillQty);
        entry.set("e_uninvoicedqty", woffBillQty);
        entry.set("e_unwoffqty", woffBillQty);
        entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(woffBillQty, unitCoefficient, baseUnit));

        // Only AR lines have the not-yet-linked-to-invoice fields.
        if(isAr) {
            entry.set("e_unrelateinvamt", localCalculator.getPricetaxtotal());
            entry.set("e_unrelateinvlocamt", localCalculator.getPricetaxtotallocal());
            entry.set("e_unrelateinvqty", woffBillQty);
        }
    }

    /**
     * Rebuilds a reversal line for amount-based write-off from the negated need amount, deriving
     * net amount and tax with a price-total calculator and no discount.
     */
    private void recalculateEntryByAmt(DynamicObject busBill, DynamicObject entry, BigDecimal needWoffAmt) {
        BigDecimal billAmt = entry.getBigDecimal("e_amount");
        BigDecimal woffBillAmt = needWoffAmt.negate();
        // Like the quantity case, a line that already carries the target amount keeps its pushed
        // values.
        if (billAmt.compareTo(woffBillAmt) == 0) {
            return;
        }

        BigDecimal exchangerate = busBill.getBigDecimal("exchangerate");
        boolean includeTax = busBill.getBoolean("isincludetax");
        DynamicObject currency = busBill.getDynamicObject("currency");
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        DynamicObject basecurrency = busBill.getDynamicObject("basecurrency");
        int baseScale = basecurrency == null ? 2 : basecurrency.getInt("amtprecision");
        String quotation = busBill.getString("quotation");
        BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
        BigDecimal unitCoefficient = entry.getBigDecimal("e_unitcoefficient");
        DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");
        BigDecimal qty = entry.getBigDecimal("e_quantity");
        if (qty == null) {
            qty = BigDecimal.ZERO;
        }
        // Lines not flagged as present take quantity equal to the sign of the amount: for example
        // -250 gives -1, 80 gives 1 and 0 gives 0. Flagged lines keep their pushed quantity, or
        // zero when it is null.
        if (!entry.getBoolean("e_ispresent")) {
            qty = new BigDecimal(woffBillAmt.compareTo(BigDecimal.ZERO));
        }
        // The discount is set to none and rate zero, and both are written back to the line so it
        // agrees with the amounts computed without a discount.
        String discountMode = "NULL";
        BigDecimal discountRate = BigDecimal.ZERO;
        IPriceCalculate calculator = new PriceTotalCalculator(qty, woffBillAmt, taxRate, discountMode, discountRate, scale);
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangerate, baseScale, quotation);
        localCalculator.calculate();

        BigDecimal amount = localCalculator.getAmount();
        BigDecimal localamt = localCalculator.getAmountlocal();
        BigDecimal tax = localCalculator.getTax();
        BigDecimal taxlocalamt = localCalculator.getTaxlocal();

        entry.set("e_tax", tax);
        entry.set("e_taxlocalamt", taxlocalamt);
        entry.set("e_discountamount", localCalculator.getDiscountamount());
        entry.set("e_amount", amount);
        entry.set("e_localamt", localamt);
        entry.set(isAr? "e_recamount" : "e_pricetaxtotal", localCalculator.getPricetaxtotal());
        entry.set(isAr? "e_reclocalamt" : "e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal());

        entry.set("e_uninvoicedamt", localCalculator.getPricetaxtotal());
        entry.set("e_uninvoicedlocamt", localCalculator.getPricetaxtotallocal());

        entry.set("e_unwoffamt", localCalculator.getPricetaxtotal());
        entry.set("e_unwofflocamt", localCalculator.getPricetaxtotallocal());
        entry.set("e_unwofftax", tax);
        entry.set("e_unwofftaxlocal", taxlocalamt);
        entry.set("e_unwoffnotaxamt", amount);
        entry.set("e_unwoffnotaxlocamt", localamt);

        entry.set("e_uninvnotaxamt", amount);
        entry.set("e_uninvnotaxlocalamt", localamt);

        entry.set("e_quantity", qty);
        entry.set("e_uninvoicedqty", qty);
        entry.set("e_unwoffqty", qty);
        entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(qty, unitCoefficient, baseUnit));
        entry.set("e_discountmode", discountMode);
        entry.set("e_discountrate", discountRate);

        if(isAr) {
            entry.set("e_unrelateinvamt", localCalculator.getPricetaxtotal());
            entry.set("e_unrelateinvlocamt", localCalculator.getPricetaxtotallocal());
            entry.set("e_unrelateinvqty", qty);
        }
    }

    /**
     * Sums the remaining lines into the header totals and copies those totals into the header's
     * open and uninvoiced balance fields.
     */
    private void recalculateHead(DynamicObject pushedBusBill) {
        BigDecimal taxTotal = BigDecimal.ZERO;
        BigDecimal taxLocalTotal = BigDecimal.ZERO;
        BigDecimal amountTotal = BigDecimal.ZERO;
        BigDecimal localAmtTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxLocalTotal = BigDecimal.ZERO;

        DynamicObjectCollection entries = pushedBusBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            taxTotal = taxTotal.add(entry.getBigDecimal("e_tax"));
            taxLocalTotal = taxLocalTotal.add(entry.getBigDecimal("e_taxlocalamt"));
            amountTotal = amountTotal.add(entry.getBigDecimal("e_amount"));
            localAmtTotal = localAmtTotal.add(entry.getBigDecimal("e_localamt"));
            // Uses the same AR or AP field pair that the line recalculation wrote.
            priceTaxTotal = priceTaxTotal.add(entry.getBigDecimal(isAr ? "e_recamount" : "e_pricetaxtotal"));
            priceTaxLocalTotal = priceTaxLocalTotal.add(entry.getBigDecimal(isAr ? "e_reclocalamt" : "e_pricetaxtotalbase"));
        }

        pushedBusBill.set("tax", taxTotal);
        pushedBusBill.set("taxlocamt", taxLocalTotal);
        pushedBusBill.set("amount", amountTotal);
        pushedBusBill.set("localamt", localAmtTotal);
        pushedBusBill.set(isAr ? "recamount" : "pricetaxtotal", priceTaxTotal);
        pushedBusBill.set(isAr ? "reclocalamt" : "pricetaxtotalbase", priceTaxLocalTotal);

        pushedBusBill.set("uninvoicedamt", priceTaxTotal);
        pushedBusBill.set("uninvoicedlocamt", priceTaxLocalTotal);

        pushedBusBill.set("unwoffamt", priceTaxTotal);
        pushedBusBill.set("unwofflocamt", priceTaxLocalTotal);

        pushedBusBill.set("unwoffnotaxamt", amountTotal);
        pushedBusBill.set("unwoffnotaxlocamt", localAmtTotal);
        pushedBusBill.set("unwofftax", taxTotal);
        pushedBusBill.set("unwofftaxlocal", taxLocalTotal);

        // As on the lines, the header unrelated-invoice balances exist only for AR.
        if(isAr) {
            pushedBusBill.set("unrelateinvamt", priceTaxTotal);
            pushedBusBill.set("unrelateinvlocamt", priceTaxLocalTotal);
        }
    }


    /**
     * Gives billno values to the pushed bills by calling the code rule service once per
     * organization, with the count of bills in that group.
     */
    private void setBusBillNumber(List<DynamicObject> trgBills) {
        String billNoField = "billno";
        String busBillEntity = isAr ? "ar_busbill" : "ap_busbill";
        // 按照组织分组, 分别生成编码
        Map<String, List<DynamicObject>> orgPkGroup = trgBills.stream().collect(Collectors.groupingBy(
                bill -> bill.getDynamicObject("org").getPkValue().toString()));
        // 遍历每个组织, 生成编码
        orgPkGroup.forEach((key, targetBills) -> {
            int size = targetBills.size(); // 当前组织需要生成编码的单据数
            // The group's first bill is passed as the sample data for the code rule.
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(busBillEntity, targetBills.get(0), key, size);
            // Returning no numbers, or fewer numbers than bills, stops the run with a business
            // exception before anything is submitted.
            if (ObjectUtils.isEmpty(numbers) || numbers.length < size) {
                throw new KDBizException(ResManager.loadKDString("暂估单编码生成异常，请启用编码规则。", "FinWoffService_0", "fi-arapcommon"));
            }
            int i = 0;
            for (DynamicObject trgBusBill : targetBills) {
                trgBusBill.set(billNoField, numbers[i]);
                i++;
            }
        });
    }


    /**
     * Rounds a quantity by its unit's settings. For 2.345 at precision 2, precisionaccount 2 gives
     * 2.34 (round down), 3 gives 2.35 (round up), and any other value gives 2.35 (half-up). A null
     * unit gives 10 decimals half-up.
     */
    private BigDecimal getQtyByUnitPrecision(BigDecimal verifyValue, DynamicObject unit) {
        BigDecimal result;
        if (unit == null) {
            result = verifyValue.setScale(10, BigDecimal.ROUND_HALF_UP);
        } else {
            int precisionaccount = unit.getInt("precisionaccount"); // 精度舍入方式
            int precision = unit.getInt("precision");
            if (precisionaccount == 2) {
                result = verifyValue.setScale(precision, BigDecimal.ROUND_DOWN);
            } else if (precisionaccount == 3) {
                result = verifyValue.setScale(precision, BigDecimal.ROUND_UP);
            } else {
                result = verifyValue.setScale(precision, BigDecimal.ROUND_HALF_UP);
            }
        }
        return result;
    }

    /**
     * Quotation "1" means indirect quotation, so the amount is divided by the rate; otherwise it
     * is multiplied. For example, 100 at rate 6.5 gives 15.38 or 650.00 at precision 2.
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchangerate, int precision) {
        //是否间接标价法   1：间接标价法
        if ("1".equals(quotation)) {
            // Dividing with an explicit scale and rounding mode avoids the exception that
            // BigDecimal throws on a non-terminating quotient.
            return amount.divide(exchangerate, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchangerate).setScale(precision, RoundingMode.HALF_UP);
        }
    }

    private boolean isAr(DynamicObject recordBill) {
        String verifyRecordEntity = recordBill.getDataEntityType().getName();
        // Any entity name other than the AP verify-record name counts as AR.
        return !"ap_bus_verifyrecord".equals(verifyRecordEntity);
    }

    /**
     * 保存源单单位信息等 生成核销记录时需要的信息
     */
    static class BusEntryParam {
        /**
         * Copied from the bill header onto every line entry, so all lines of one bill share the
         * same quotation.
         */
        String quotation;
        BigDecimal exchangerate;
        BigDecimal unitcoefficient;
        DynamicObject measureUnit;
        DynamicObject baseUnit;
        BigDecimal actunitprice;
        /**
         * Amount precision of the bill's currency, 2 when the currency is missing;
         * baseCurrencyPrecision below does the same for the base currency.
         */
        int currencyPrecision;
        int baseCurrencyPrecision;
    }


    /**
     * 保存源单行需冲销的金额、数量
     */
    static class PushedEntryParam {
        /**
         * Signed values: the main line holds the negation of the summed assisted values and the
         * assisted line holds the sums as they are; the recalculation methods negate them again.
         */
        BigDecimal entryNeedWoffAmt;
        BigDecimal entryNeedWoffQty;
    }

    /**
     * 源单行id 对应 本次核销记录关联的冲销单据id、行id
     */
    static class BusWoffBillInfo {
        /**
         * The reversal bill's primary key; entryId is the reversal line's id. Both are written to
         * the record entry.
         */
        Long id;
        Long entryId;
    }

    public String getWfMode() {
        return wfMode;
    }

    /**
     * Changing the mode affects only records generated afterwards through beforeWfRecordGenerate.
     */
    public void setWfMode(String wfMode) {
        this.wfMode = wfMode;
    }

    public Integer getBatchLimit() {
        return batchLimit;
    }

    /**
     * Sets the most bill lines grouped into one push batch. A single bill with more lines than
     * this is still pushed, on its own.
     */
    public void setBatchLimit(Integer batchLimit) {
        this.batchLimit = batchLimit;
    }

    public boolean isAr() {
        return isAr;
    }

    /**
     * Any value set here is overwritten when kdtxWfPlugin reads the first record's entity type.
     */
    public void setAr(boolean ar) {
        isAr = ar;
    }
}
