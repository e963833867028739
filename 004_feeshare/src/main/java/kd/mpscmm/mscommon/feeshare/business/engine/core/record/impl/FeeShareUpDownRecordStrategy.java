/*
 * Writes fee-share write-off objects as entries of a record bill, one entry per object, going
 * through each queue in turn and each object in its queue in order. Each entry gets a running
 * sequence number, the base columns, and the bill id, entry id, number, quantity and main-share
 * flag of the object's source bill. Entity metadata for each bill type is cached in a local map
 * for the length of one call. The returned mapper holds each object paired with the entry it
 * produced.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

public class FeeShareUpDownRecordStrategy extends AbstractFeeShareRecordStrategy {

    @Override
    FeeShareRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill, List<List<FeeShareObjectBase>> writeOffQueues) {
        //记录核销信息映射器
        FeeShareRecordMapper recordMapper = new FeeShareRecordMapper();
        // Counts across all queues, so seq keeps rising from one queue to the next: queues of 2
        // and 3 objects give seq 1 through 5, not 1-2 and 1-3.
        int i = 0;
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(recordBillEntryType);
        //单据类型代码 -> 单据动态实体映射
        Map<String, DynamicObject> entityMap = new HashMap<>(4);
        for (List<FeeShareObjectBase> writeOffQueue : writeOffQueues) {
            for (FeeShareObjectBase writeOffObject : writeOffQueue) {
                DynamicObject entry = entries.addNew();
                i++;
                entry.set("seq", i);
                //记录核销源头简要信息
                recordMapper.mapping(writeOffObject, entry);
                //设置分拉单的核销日志字段
                super.setEntryColumns(writeOffObject, entry);
                // This runs once per object against the same record bill head, not once per bill.
                super.setBillHeadMappingColumns(writeOffObject,recordBill);
                String wfbillType = writeOffObject.getWFBillEntityType().getName();
                Object wfbillPk = writeOffObject.getBillPk();
                Object wfbillentryPk = writeOffObject.getPkValue();
                String wfbillNo = writeOffObject.getBillNo();
                BigDecimal writeOffQty = writeOffObject.getWriteOffNumber();
                //设置核销记录分录
                DynamicObject bosEntity = entityMap.get(wfbillType);
                if (bosEntity == null) {
                    bosEntity = BusinessDataServiceHelper.loadSingleFromCache(wfbillType, "bos_entityobject");
                    entityMap.put(wfbillType, bosEntity);
                }
                entry.set("billid", wfbillPk);
                entry.set("billentryid", wfbillentryPk);
                entry.set("billtype", bosEntity);
                entry.set("billno", wfbillNo);
                entry.set("qty", writeOffQty);
                entry.set("ismianbill", writeOffObject.isMainShare());
            }
        }
        return recordMapper;
    }
}
