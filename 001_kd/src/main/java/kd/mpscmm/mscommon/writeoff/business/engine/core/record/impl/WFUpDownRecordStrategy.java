/*
 * Writes one record row per write-off object, queue by queue, with each object's full write-off
 * number. Header mapping columns are set for every object, so the last object decides them.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 上下模板：每个队列的每个核销对象写一行记录分录，按队列顺序
 */
public class WFUpDownRecordStrategy extends AbstractWFRecordStrategy {

    @Override
    WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill,
                                               List<List<WriteOffObjectBase>> writeOffQueues) {
        WriteOffRecordMapper recordMapper = new WriteOffRecordMapper(recordBill);
        // Amount templates store the number in the amount column.
        String qtyField = isAmountTemplate() ? "curwfamount" : "qty";
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(recordBillEntryType);
        for (List<WriteOffObjectBase> writeOffQueue : writeOffQueues) {
            for (WriteOffObjectBase writeOffObject : writeOffQueue) {
                DynamicObject entry = entries.addNew();
                recordMapper.mapping(writeOffObject, entry, "wfinfo_tag");
                setEntryColumns(writeOffObject, entry);
                setBillHeadMappingColumns(writeOffObject, recordBill);
                entry.set("billtype", writeOffObject.getWFBillEntityObj());
                entry.set("billno", writeOffObject.getWfBillBillNo());
                entry.set("billid", writeOffObject.getWfBillPk());
                entry.set("billentryid", writeOffObject.getPkValue());
                // Unlike left-right, the number is never split or paired.
                entry.set(qtyField, writeOffObject.getWriteOffNumber());
            }
        }
        return recordMapper;
    }
}
