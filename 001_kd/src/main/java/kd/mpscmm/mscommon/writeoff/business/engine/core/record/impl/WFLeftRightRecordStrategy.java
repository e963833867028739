/*
 * Lays out a left-right record. The main queue fills the left columns, and all other queues,
 * joined in order, fill the assist columns. Each row consumes the remaining quantity of the
 * current object on each side and keeps its sign. Quantities go to amount fields for amount
 * templates and to quantity fields otherwise.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 左右模板：主队列的核销对象写在分录左侧（主方），其余队列的核销对象写在右侧（辅方）。
 * 两侧按顺序逐行配对，每行的数量取两侧剩余数量中绝对值较小者，剩余的继续与下一个对象配对；
 * 例如主方 A 10，辅方 B 4、C 6，得到 (A 4, B 4)、(A 6, C 6) 两行。一侧用完后另一侧单独成行。
 */
public class WFLeftRightRecordStrategy extends AbstractWFRecordStrategy {

    @Override
    WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill,
                                               List<List<WriteOffObjectBase>> writeOffQueues) {
        WriteOffRecordMapper recordMapper = new WriteOffRecordMapper(recordBill);
        // Amount templates write the quantity into the amount columns.
        String qtyField = isAmountTemplate() ? "curwfamount" : "qty";
        String assQtyField = isAmountTemplate() ? "asscurwfamount" : "assqty";
        // With no queues the main side is empty and only assist rows could be written.
        List<WriteOffObjectBase> mains = writeOffQueues.isEmpty() ? new ArrayList<>() : writeOffQueues.get(0);
        List<WriteOffObjectBase> assists = new ArrayList<>(16);
        for (int i = 1; i < writeOffQueues.size(); i++) {
            assists.addAll(writeOffQueues.get(i));
        }
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(recordBillEntryType);
        int mainIndex = 0;
        int assIndex = 0;
        BigDecimal mainRest = mains.isEmpty() ? BigDecimal.ZERO : mains.get(0).getWriteOffNumber();
        BigDecimal assRest = assists.isEmpty() ? BigDecimal.ZERO : assists.get(0).getWriteOffNumber();
        // Each pass adds exactly one row and ends when both sides run out.
        while (mainIndex < mains.size() || assIndex < assists.size()) {
            boolean hasMain = mainIndex < mains.size();
            boolean hasAssist = assIndex < assists.size();
            BigDecimal mainQty = mainRest;
            BigDecimal assQty = assRest;
            if (hasMain && hasAssist) {
                // The magnitude is shared, but each side keeps its own sign. With main -10 and
                // assist 4, qty is 4 and mainQty -4, so mainRest becomes -6.
                BigDecimal qty = mainRest.abs().min(assRest.abs());
                mainQty = mainRest.signum() < 0 ? qty.negate() : qty;
                assQty = assRest.signum() < 0 ? qty.negate() : qty;
            }
            DynamicObject entry = entries.addNew();
            if (hasMain) {
                WriteOffObjectBase main = mains.get(mainIndex);
                recordMapper.mapping(main, entry, "mainwfinfo_tag");
                setEntryColumns(main, entry);
                // Header columns are set again for every object, so the last object mapped decides
                // their values.
                setBillHeadMappingColumns(main, recordBill);
                entry.set("billtype", main.getWFBillEntityObj());
                entry.set("billno", main.getWfBillBillNo());
                entry.set("billid", main.getWfBillPk());
                entry.set("billentryid", main.getPkValue());
                entry.set(qtyField, mainQty);
                // Subtracting the signed row quantity moves the rest toward zero on either sign.
                mainRest = mainRest.subtract(mainQty);
            }
            if (hasAssist) {
                WriteOffObjectBase assist = assists.get(assIndex);
                recordMapper.mapping(assist, entry, "asswfinfo_tag");
                setEntryColumns(assist, entry);
                setBillHeadMappingColumns(assist, recordBill);
                entry.set("assbilltype", assist.getWFBillEntityObj());
                entry.set("assbillno", assist.getWfBillBillNo());
                entry.set("assbillid", assist.getWfBillPk());
                entry.set("assbillentryid", assist.getPkValue());
                entry.set(assQtyField, assQty);
                assRest = assRest.subtract(assQty);
            }
            // 一侧剩余为0时换下一个对象；只剩一侧时该对象整行写完
            if (hasMain && (!hasAssist || mainRest.signum() == 0)) {
                // This side is finished when its rest reaches zero or when it was written alone,
                // which takes its whole rest at once.
                mainIndex++;
                mainRest = mainIndex < mains.size() ? mains.get(mainIndex).getWriteOffNumber() : BigDecimal.ZERO;
            }
            // When both rests reach zero in the same pass, both sides advance together.
            if (hasAssist && (!hasMain || assRest.signum() == 0)) {
                assIndex++;
                assRest = assIndex < assists.size() ? assists.get(assIndex).getWriteOffNumber() : BigDecimal.ZERO;
            }
        }
        return recordMapper;
    }
}
