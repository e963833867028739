/*
 * Holds one fee-share record bill and a list recording which fee-share object was written to which
 * record row. Strategies fill it through mapping and setRecordBill, and the record manager reads
 * it back.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 一张分摊记录及其分摊对象映射：每个分摊对象写在记录的哪一行
 */
public class FeeShareRecordMapper {

    private DynamicObject recordBill;

    /**
     * Mappings are kept in registration order. mapping does not reject repeats, so one object may
     * appear on several rows.
     */
    private final List<RecordMapping> mappings = new ArrayList<>(16);

    /**
     * 登记分摊对象写入的记录行
     */
    public void mapping(FeeShareObjectBase feeShareObject, DynamicObject recordRow) {
        mappings.add(new RecordMapping(feeShareObject, recordRow));
    }

    public DynamicObject getRecordBill() {
        return recordBill;
    }

    public void setRecordBill(DynamicObject recordBill) {
        this.recordBill = recordBill;
    }

    /**
     * 记录包含的分摊对象，按登记顺序，同一对象只出现一次
     */
    public List<FeeShareObjectBase> getFeeShareObjects() {
        // An identity map judges duplicates by reference, not equals. Example: the mappings A→r1,
        // B→r2, A→r3 yield A, B.
        Map<FeeShareObjectBase, Boolean> objects = new IdentityHashMap<>(16);
        List<FeeShareObjectBase> feeShareObjects = new ArrayList<>(mappings.size());
        for (RecordMapping mapping : mappings) {
            if (objects.put(mapping.getFeeShareObject(), Boolean.TRUE) == null) {
                feeShareObjects.add(mapping.getFeeShareObject());
            }
        }
        return feeShareObjects;
    }

    public List<RecordMapping> getMappings() {
        // This is a read-only view over the live list, so later mapping calls show through it.
        return Collections.unmodifiableList(mappings);
    }

    /**
     * 一个分摊对象与记录行的对应
     */
    public static class RecordMapping {
        private final FeeShareObjectBase feeShareObject;
        private final DynamicObject recordRow;

        RecordMapping(FeeShareObjectBase feeShareObject, DynamicObject recordRow) {
            this.feeShareObject = feeShareObject;
            this.recordRow = recordRow;
        }

        public FeeShareObjectBase getFeeShareObject() {
            return feeShareObject;
        }

        public DynamicObject getRecordRow() {
            return recordRow;
        }
    }
}
