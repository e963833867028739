/*
 * Sends the write-off records' entry rows to the receivables service
 * "SalOrderMatchArReceiveService" in the "fi"/"ar" app, first as a check and then as the real
 * match. batchCheck and afterWfRecordStrategy both flatten the records through genServiceParam and
 * send the result through matchAndValidate, which moves the request and the reply as JSON strings.
 * They differ only in the operate value: "matchvalidate" for the check, "match" for the write-off.
 * After a successful match, updateArBillEntryId writes the returned new entry ids into the
 * in-memory entries, and only then are the records saved. buildBackSql hands the records to
 * SalOrderWriteOffHelper in "add" mode.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.SalOrderWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.SalOrderArMatchDetailParam;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.SalOrderArMatchParam;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffArResponse;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 销售订单与期初预收款核销插件
 */
public class SalOrderArWriteOffPlugin implements IWriteOffCheckPlugin, IWriteOffPlugin {

    private static final Log log = LogFactory.getLog(SalOrderArWriteOffPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // The plugin is tied to the id set built from this single constant.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_QCYSKPP_ORDER);
    }

    /**
     * 批量校验
     */
    @Override
    public boolean batchCheck(List<DynamicObject> records) {
        // A null or empty batch passes without calling the remote service.
        if (records == null || records.isEmpty()) {
            return true;
        }
        SalOrderArMatchParam param = genServiceParam(records, "matchvalidate");
        WriteOffArResponse validate = matchAndValidate(param);
        // Success is only code "0", compared case-insensitively; a null reply or any other code
        // ends in the exception below, with its text from CommonHelper.getErrorMsg.
        if (validate != null && "0".equalsIgnoreCase(validate.getCode())) {
            return true;
        }
        throw new KDBizException(CommonHelper.getErrorMsg(validate));
    }

    /**
     * 核销动作
     */
    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        // 1-【事务中】调用接口
        try (TXHandle txHandle = TX.requiresNew("SalOrderArWriteOffPlugin_match")) {
            // Any exception in this block, including the KDBizException thrown for a non-"0" code,
            // reaches the catch below: it is logged, the new transaction is marked for rollback,
            // and it is rethrown behind the localized "match failed" prefix.
            try {
                SalOrderArMatchParam param = genServiceParam(records, "match");
                WriteOffArResponse match = matchAndValidate(param);
                if (match != null && "0".equalsIgnoreCase(match.getCode())) {
                    // This only changes assbillentryid on the in-memory entries; the save in step
                    // 2 is what persists it.
                    updateArBillEntryId(records, match);
                } else {
                    throw new KDBizException(CommonHelper.getErrorMsg(match));
                }
            } catch (Exception e) {
                log.info("SalOrderArWriteOffPlugin-调用出纳接口失败：" + e.getMessage());
                txHandle.markRollback();
                String errorMsg = ResManager.loadKDString("匹配失败：", "CommonHelper_0",
                    "mpscmm-mscommon-writeoff");
                throw new KDBizException(errorMsg + e.getMessage());
            }
        }

        // 2-更新匹配记录
        log.info("SalOrderArWriteOffPlugin，准备更新匹配记录");
        try {
            // This runs after the try-with-resources has closed the requiresNew handle, so the
            // rollback in step 1 does not cover a failure here.
            SaveServiceHelper.update(records.toArray(new DynamicObject[records.size()]));
        } catch (Exception e) {
            log.info("SalOrderArWriteOffPlugin-更新匹配记录失败：" + e.getMessage());
            String errorMsg = ResManager.loadKDString("更新匹配记录失败：", "SalContractWriteOffHandler_0",
                "mpscmm-mscommon-writeoff");
            throw new KDBizException(errorMsg + e.getMessage());
        }
        log.info("SalOrderArWriteOffPlugin，更新匹配记录成功");
    }

    /**
     * 构建反写sql
     */
    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        log.info("SalOrderArWriteOffPlugin-准备构建反写sql-records_size：" + records.size());
        Map<String, Map<String, List<Object[]>>> sqlListMaps =
            SalOrderWriteOffHelper.buildOrderBackSql(records, "add");
        // The logged size is that of the map under key "scm" in the helper's result.
        log.info("SalOrderArWriteOffPlugin-构建反写sql完毕，sqlLists_size：" + sqlListMaps.get("scm").size());
        return sqlListMaps;
    }

    /**
     * Builds a key for each entry by joining billid, billentryid, assbillid and assbillentryid as
     * plain decimal text, then builds the same key from each reply detail in the matching order
     * (source bill, source entry, old bill, old entry). For example, 12, 3, 45, 6 gives "123456".
     * A hit sets assbillentryid to newBillEntryId. A detail with any null id is logged and
     * skipped. A key with no entry leaves the entries unchanged. When two entries share a key,
     * only the last one put in the map is updated.
     */
    private void updateArBillEntryId(List<DynamicObject> records, WriteOffArResponse match) {
        // 核销后，更新期初预收款关联单据分录ID
        HashMap<String, DynamicObject> entryMap = new HashMap<>(8);
        for (DynamicObject recordBill : records) {
            for (DynamicObject entry : recordBill.getDynamicObjectCollection("entry")) {
                entryMap.put(
                    "" + entry.getLong("billid") + entry.getLong("billentryid") + entry.getLong("assbillid")
                        + entry.getLong("assbillentryid"), entry);
            }
        }
        for (WriteOffArResponse.Detail detail : match.getData()) {
            Long sourceOrderBillId = detail.getSourceBillId();
            Long sourceOrderBillEntryId = detail.getSourceBillEntryId();
            Long oldArBillId = detail.getOldBillId();
            Long oldArBillEntryId = detail.getOldBillEntryId();
            Long newCaseBillEntryId = detail.getNewBillEntryId();
            if (CommonHelper.notNull(sourceOrderBillId, sourceOrderBillEntryId, oldArBillId,
                oldArBillEntryId, newCaseBillEntryId)) {
                DynamicObject entry = entryMap.get(
                    new StringBuilder().append(sourceOrderBillId).append(sourceOrderBillEntryId)
                        .append(oldArBillId).append(oldArBillEntryId).toString());
                if (entry != null) {
                    entry.set("assbillentryid", newCaseBillEntryId);
                }
            } else {
                log.error("期初预收匹配，返回参数中包含null值");
            }
        }
    }

    /**
     * Produces one detail per entry across all records. The receivables fields (assbillid,
     * assbillentryid) go into billId and billEntryId, and the sales order fields go into the
     * source* fields. Each record also adds its wfseq to the batch list.
     */
    private SalOrderArMatchParam genServiceParam(List<DynamicObject> records, String operate) {
        SalOrderArMatchParam param = new SalOrderArMatchParam();
        List<SalOrderArMatchDetailParam> detailParams = new ArrayList<>(8);
        List<String> batchNoList = new ArrayList<>(8);
        for (DynamicObject record : records) {
            // 匹配记录
            String batchNumber = record.getString("wfseq");
            batchNoList.add(batchNumber);
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                SalOrderArMatchDetailParam detailParam = new SalOrderArMatchDetailParam();
                // 赋值
                Long arBillId = entry.getLong("assbillid");
                detailParam.setBillId(arBillId);
                Long arEntryId = entry.getLong("assbillentryid");
                detailParam.setBillEntryId(arEntryId);
                detailParam.setSourceBillType("sm_salorder");
                Long billId = entry.getLong("billid");
                detailParam.setSourceBillId(billId);
                Long entryId = entry.getLong("billentryid");
                detailParam.setSourceBillEntryId(entryId);
                Long entrySeq = entry.getLong("entryseq");
                detailParam.setSourceBillEntrySeq(entrySeq);
                String billNo = entry.getString("billno");
                detailParam.setSourceBillNo(billNo);
                BigDecimal arAmount = entry.getBigDecimal("asscurwfamount");
                detailParam.setMatchAmt(arAmount);
                detailParams.add(detailParam);
            }
        }
        param.setDetails(detailParams);
        // 使用排序后批次号信息做UniqueId（判断是否一组数据）
        batchNoList = batchNoList.stream().sorted().collect(Collectors.toList());
        String uniqueId = CommonHelper.calculateObjectSHA(batchNoList);
        param.setUniqueId(uniqueId);
        param.setOperate(operate);
        return param;
    }

    /**
     * Serializes the request with fastjson, passes it as the only argument to the service's
     * "execute" method, casts the reply to String and parses it into WriteOffArResponse; both
     * request and reply are logged in full.
     */
    private WriteOffArResponse matchAndValidate(SalOrderArMatchParam param) {
        String paramString = JSON.toJSONString(param);
        log.info("预收款匹配调用期初预收接口参数：" + paramString);
        String response = (String)DispatchServiceHelper.invokeBizService("fi", "ar",
            "SalOrderMatchArReceiveService", "execute", new Object[]{paramString});
        log.info("预收款匹配调用期初预收接口返回值：" + response);
        return JSON.parseObject(response, WriteOffArResponse.class);
    }

}
