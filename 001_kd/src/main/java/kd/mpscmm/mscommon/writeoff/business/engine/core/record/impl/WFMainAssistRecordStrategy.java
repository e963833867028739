/*
 * Joins all queues in order; the first object becomes the main bill on the record header and each
 * later object becomes one assist row. The main object is mapped to the record bill itself, so its
 * write-back detail is merged into headwfinfo_tag. Assist objects set only entry columns.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 主辅模板：主队列的第一个核销对象是主单，写在记录单据头（单据头字段映射只取主单的）；其余核销对象各写一行辅单分录
 */
public class WFMainAssistRecordStrategy extends AbstractWFRecordStrategy {

    @Override
    WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill,
                                               List<List<WriteOffObjectBase>> writeOffQueues) {
        WriteOffRecordMapper recordMapper = new WriteOffRecordMapper(recordBill);
        List<WriteOffObjectBase> objects = new ArrayList<>(16);
        writeOffQueues.forEach(objects::addAll);
        // With no objects the record has neither a header bill nor rows, and no mappings.
        if (objects.isEmpty()) {
            return recordMapper;
        }
        WriteOffObjectBase mainObject = objects.get(0);
        recordMapper.mapping(mainObject, recordBill, "headwfinfo_tag");
        setBillHeadMappingColumns(mainObject, recordBill);
        recordBill.set("billtype", mainObject.getWFBillEntityObj());
        recordBill.set("billno", mainObject.getWfBillBillNo());
        recordBill.set("billid", mainObject.getWfBillPk());
        recordBill.set("billentryid", mainObject.getPkValue());
        // The header keeps the main object's full write-off number.
        recordBill.set("verifybaseqty", mainObject.getWriteOffNumber());
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(recordBillEntryType);
        // Starting at index 1 skips the main object; a single object gives no assist rows.
        for (WriteOffObjectBase assistObject : objects.subList(1, objects.size())) {
            DynamicObject entry = entries.addNew();
            recordMapper.mapping(assistObject, entry, "wfinfo_tag");
            setEntryColumns(assistObject, entry);
            entry.set("e_billtype", assistObject.getWFBillEntityObj());
            entry.set("e_billno", assistObject.getWfBillBillNo());
            entry.set("e_billid", assistObject.getWfBillPk());
            entry.set("e_billentryid", assistObject.getPkValue());
            entry.set("e_verifybaseqty", assistObject.getWriteOffNumber());
        }
        return recordMapper;
    }
}
