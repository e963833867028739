/*
 * Handles reversal for the write-off type WriteOffTypeIdConst.HXLB_QCYSKPP_ORDER. The framework
 * reads the type ids and the sm_somatch fields to load from this class. check and
 * beforeWfRecordDelete both build one request from the records' receivable bill and entry ids and
 * send it to the fi/ar unmatch service, with "unmatchvalidate" and "unmatch" respectively. Each
 * throws a business exception unless the reply code is "0". buildBackSql delegates to the order
 * helper with "subtract", so contract totals are reduced.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import com.alibaba.fastjson.JSON;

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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.SalOrderWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.SalOrderArUnMatchDetailParam;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.SalOrderArUnMatchParam;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffArResponse;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 *
 * 核销类型 销售单关联应收单核销反写处理插件
 *
 */
public class SalOrderArBackWriteOffPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    private static final Log log = LogFactory.getLog(SalOrderArBackWriteOffPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_QCYSKPP_ORDER);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        // 核心方法：构建需要的字段
        Map<String, Set<String>> fieldMap = new HashMap<>(8);
        // These are the fields read later: wfseq and the assbill ids by genServiceParam, and
        // entry.billid and entry.curwfamount by SalOrderWriteOffHelper.
        fieldMap.put("sm_somatch", new HashSet<>(
                Arrays.asList("wfseq", "entry.billid", "entry.billentryid", "entry.entryseq", "entry.billno",
                        "entry.assbillid", "entry.assbillentryid", "entry.asscurwfamount", "entry.sallDetailId",
                        "entry.curwfamount")));
        return fieldMap;
    }

    @Override
    public void check(List<DynamicObject> records) {
        // 单据校验通过才能触发反匹配
        if (records == null || records.isEmpty()) {
            return;
        }
        SalOrderArUnMatchParam param = genServiceParam(records, "unmatchvalidate");
        WriteOffArResponse validate = unMatchAndValidate(param);
        // A null reply or any code other than "0" (case-insensitive) throws, with the service's
        // error text or a default message.
        if (validate != null && "0".equalsIgnoreCase(validate.getCode())) {
            return;
        }
        throw new KDBizException(CommonHelper.getErrorMsg(validate));
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        // Sends the same request with operate "unmatch", so the receivable match is actually
        // undone. A reply other than code "0" throws, as in check.
        SalOrderArUnMatchParam param = genServiceParam(records, "unmatch");
        WriteOffArResponse unMatch = unMatchAndValidate(param);
        if (unMatch != null && "0".equalsIgnoreCase(unMatch.getCode())) {
            return;
        }
        throw new KDBizException(CommonHelper.getErrorMsg(unMatch));
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        log.info("SalOrderArBackWriteOffPlugin-准备构建反写sql-records_size：" + records.size());

        Map<String, Map<String, List<Object[]>>> sqlListMaps = SalOrderWriteOffHelper.buildOrderBackSql(records, "subtract");
        // The helper always returns the "scm" key, so this size is the number of distinct
        // statements. With "subtract" fixed, that is at most two.
        log.info("SalOrderArBackWriteOffPlugin-构建反写sql完毕，sqlLists_size：" + sqlListMaps.get("scm").size());
        return sqlListMaps;
    }

    /**
     * 反核销参数构建
     *
     * @param records 核销记录
     * @param operate 对应接口
     * @return SalOrderArUnMatchParam
     */
    private SalOrderArUnMatchParam genServiceParam(List<DynamicObject> records, String operate) {
        SalOrderArUnMatchParam param = new SalOrderArUnMatchParam();
        List<SalOrderArUnMatchDetailParam> detailParams = new ArrayList<>(8);

        List<String> batchNoList = new ArrayList<>(8);
        for (DynamicObject record : records) {
            String batchNumber = record.getString("wfseq");
            batchNoList.add(batchNumber);
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            // Adds one detail per entry, carrying the receivable bill and entry ids; each record's
            // batch number is collected separately.
            for (DynamicObject entry : entrys) {
                SalOrderArUnMatchDetailParam detailParam = new SalOrderArUnMatchDetailParam();
                Long arBillId = entry.getLong("assbillid");
                detailParam.setBillId(arBillId);
                Long arEntryId = entry.getLong("assbillentryid");
                detailParam.setBillEntryId(arEntryId);
                detailParams.add(detailParam);
            }
        }
        param.setDetails(detailParams);
        // Sorting before hashing makes the unique id depend on the batch numbers and not on record
        // order; for example, [B2, B1] and [B1, B2] give the same hash.
        batchNoList = batchNoList.stream().sorted().collect(Collectors.toList());
        String uniqueId = CommonHelper.calculateObjectSHA(batchNoList);
        param.setUniqueId(uniqueId);
        param.setOperate(operate);
        return param;
    }

    /**
     * 反匹配接口调用
     *
     * @param param 参数
     * @return 接口返回值
     */
    private WriteOffArResponse unMatchAndValidate(SalOrderArUnMatchParam param) {
        // The param is sent as a JSON string and the returned string is parsed back into a
        // response. The callers treat a null result as a failure.
        String paramString = JSON.toJSONString(param);
        log.info("预收款反匹配调用期初预收接口参数：" + paramString);
        String response = (String) DispatchServiceHelper.invokeBizService(
                "fi", "ar", "SalOrderUnMatchArReceiveService", "execute", new Object[]{paramString});
        log.info("预收款反匹配调用期初预收接口返回值：" + response);
        return JSON.parseObject(response, WriteOffArResponse.class);
    }
}
