/*
 * Builds reversing ("charge-against") copies of write-off records and stores them next to the
 * originals. Each record is deep-cloned, and its head and "entry" amount and quantity fields are
 * negated. BOTP links are then cleared on the copy, and one link back to the source is added.
 * UdAndLrCaDeal flags the source head as written off. mainAssRecordCaDeal flags each source entry
 * instead and runs extension hooks before and after saving. Both methods save the copies before
 * updating the sources.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.ca;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.util.BotpLinkHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.WfConnectUtil;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.ChargeAgainstRecordExtFactory;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * desc: 从账记录 - 普通、引单勾销策略
 */
public class ChargeAganistRecordStrategy {

    private static final Log logger = LogFactory.getLog(ChargeAganistRecordStrategy.class);

    /**
     * For up-down and left-right templates the written-off flag lives on the record head. The
     * copies go through save, while the flagged sources go through update.
     */
    public static void UdAndLrCaDeal(List<DynamicObject> recordList, WriteoffTemplateTypeEnum wfTemplateType) {
        // 生成从账凭证
        List<DynamicObject> caRecords = new ArrayList<>(16);
        for (DynamicObject record : recordList) {
            DynamicObject caRecord = copyCaRecord(record, wfTemplateType);
            // The flag is set only after cloning, so this call's TRUE is not carried into the
            // copy.
            record.set("hadwrittenoff", Boolean.TRUE);
            caRecords.add(caRecord);
        }

        // 保存从账凭证
        SaveServiceHelper.save(caRecords.toArray(new DynamicObject[caRecords.size()]));
        // 更新勾销凭证
        SaveServiceHelper.update(recordList.toArray(new DynamicObject[recordList.size()]));
    }

    /**
     * Main-assist variant. The written-off flag is kept per entry, and the saved copies are
     * returned to the caller.
     */
    public static List<DynamicObject> mainAssRecordCaDeal(BackWfParam ecParam, List<DynamicObject> recordList, WriteoffTemplateTypeEnum wfTemplateType) {
        // 生成从账凭证
        List<DynamicObject> caRecords = new ArrayList<>(16);
        for (DynamicObject record : recordList) {
            DynamicObject copyRecord = copyCaRecord(record, wfTemplateType);
            caRecords.add(copyRecord);
            DynamicObjectCollection entryList = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                // Set after the clone. For main-assist, copyBillSetEntryField forces the copy's
                // e_hadwrittenoff to FALSE whatever was cloned.
                entry.set("e_hadwrittenoff", Boolean.TRUE);
            }
        }

        // The begin hook runs before saving, so extensions can still change the copies.
        // endRecordSave runs after both saves and gets the sources and the copies.
        ChargeAgainstRecordExtFactory.beginChargeAgainstRecordSave(ecParam, caRecords);
        // 保存从账凭证
        SaveServiceHelper.save(caRecords.toArray(new DynamicObject[caRecords.size()]));
        // 更新勾销凭证
        SaveServiceHelper.update(recordList.toArray(new DynamicObject[recordList.size()]));

        // 处理从账记录后续其他逻辑
        ChargeAgainstRecordExtFactory.endRecordSave(ecParam, recordList, caRecords);

        return caRecords;
    }

    // 生成反写从账凭证
    private static DynamicObject copyCaRecord(DynamicObject record, WriteoffTemplateTypeEnum wfTemplateType) {
        // Deep clone that includes the entries. setBillId is then applied to the copy before it is
        // saved.
        DynamicObject copyRecord = (DynamicObject) OrmUtils.clone(record, true, true);
        DynamicObjectUtil.setBillId(copyRecord);
        // 1、数量、金额取负
        copyBillSetHeadField(record, copyRecord, wfTemplateType);
        // 2、分录数量、金额取负
        DynamicObjectCollection copyBillEntryList = copyBillSetEntryField(record, copyRecord, wfTemplateType);
        // 3、清理链接关系
        BotpLinkHelper.clearBillLink(copyRecord);
        // The copy's head and entry links are cleared first, so the link added next from the
        // source is the only one left for tracing.
        BotpLinkHelper.clearBillEntryLink(copyBillEntryList);
        // 4、添加勾销链接关系，用于勾销追溯
        BotpLinkHelper.addBillLink(record, copyRecord);
        return copyRecord;
    }

    /**
     * 复制单据后，需要进行的预处理 - 单据头
     *
     * @param srcBill  源单据
     * @param copyData 生成反写单据
     */
    private static void copyBillSetHeadField(DynamicObject srcBill, DynamicObject copyData, WriteoffTemplateTypeEnum wfTemplateType) {
        // The source's entity name selects the head-level amount and quantity fields. The entry
        // level uses the key "entry" instead.
        String billType = srcBill.getDataEntityType().getName();

        // 数量、金额取负
        List<String> proList = CommonUtils.getAmoutAndQtyFieldList(copyData, billType);
        for (String field : proList) {
            BigDecimal bigDecimal = srcBill.getBigDecimal(field);
            // Null fields keep their cloned value. Otherwise the sign is flipped, so 120.50
            // becomes -120.50 and -3 becomes 3.
            if (bigDecimal != null) {
                copyData.set(field, BigDecimal.ZERO.subtract(bigDecimal));
            }
        }
        // Only up-down and left-right templates mark the copy's head as written off. Main-assist
        // marks entries instead.
        if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfTemplateType || WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfTemplateType) {
            copyData.set("iswrittenoff", Boolean.TRUE);// 设置已勾销标记
        }
    }

    /**
     * 复制单据后，需要进行的预处理 - 单据体
     *
     * @param srcBill  源单据
     * @param copyData 生成反写单据
     */
    private static DynamicObjectCollection copyBillSetEntryField(DynamicObject srcBill, DynamicObject copyData, WriteoffTemplateTypeEnum wfTemplateType) {
        String billEntryKey = "entry";
        DynamicObjectCollection copyBillEntryList = copyData.getDynamicObjectCollection(billEntryKey);

        // 数量、金额取负
        List<String> proList = CommonUtils.getAmoutAndQtyFieldList(copyData, billEntryKey);

        // Assumes the copy's entity type is a BillEntityType. getBillNo gives the name of the
        // field that holds the bill number.
        String billNoKey = ((BillEntityType) copyData.getDataEntityType()).getBillNo();
        String origBillNo = srcBill.getString(billNoKey);
        // 冲销备注
        String remark = WfConnectUtil.strConnect(EngineLang.chargeOff(), origBillNo);
        for (int i = 0; i < copyBillEntryList.size(); i++) {
            DynamicObject copyEntry = copyBillEntryList.get(i);
            // Main-assist copy entries get the remark and are marked as write-off entries.
            if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfTemplateType) {
                copyEntry.set("e_writtenoffremark", remark);
                copyEntry.set("e_iswrittenoff", Boolean.TRUE);
                // 重置已勾销标记为false
                copyEntry.set("e_hadwrittenoff", Boolean.FALSE);
            }

            for (String field : proList) {
                // Read from the copy entry, which as a clone holds the source value. Null values
                // stay untouched.
                BigDecimal value = copyEntry.getBigDecimal(field);
                if (value != null) {
                    copyEntry.set(field, BigDecimal.ZERO.subtract(value));
                }
            }
        }

        // Returned so the caller can clear the entry links on this same collection.
        return copyBillEntryList;
    }
}
