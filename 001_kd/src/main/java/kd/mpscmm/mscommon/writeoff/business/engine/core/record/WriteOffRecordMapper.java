/*
 * Holds one record bill plus an ordered list of mappings, each telling which write-off object was
 * written to which record row and which field keeps that side's write-back detail. Strategies fill
 * it through mapping. WFRecordManager reads it back for snapshots, sequence numbering, KDTX params
 * and write-back building.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 一张核销记录及其核销对象映射：每个核销对象写在记录的哪一行（分录行，主辅模板的主单为单据头），
 * 以及该侧反写明细保存在哪个字段。左右模板中一个核销对象可分写在多行。
 */
public class WriteOffRecordMapper {

    private final DynamicObject recordBill;

    /**
     * Kept in registration order; the same object can appear in several mappings when it spans
     * rows.
     */
    private final List<RecordMapping> mappings = new ArrayList<>(16);

    public WriteOffRecordMapper(DynamicObject recordBill) {
        this.recordBill = recordBill;
    }

    /**
     * 核销记录
     */
    public DynamicObject getRecordBill() {
        return recordBill;
    }

    /**
     * 登记核销对象写入的记录行
     *
     * @param writeOffObject 核销对象
     * @param recordRow 记录的分录行或单据头
     * @param wfInfoField 该侧反写明细字段
     */
    public void mapping(WriteOffObjectBase writeOffObject, DynamicObject recordRow, String wfInfoField) {
        // Only append is possible; no mapping is ever removed or replaced.
        mappings.add(new RecordMapping(writeOffObject, recordRow, wfInfoField));
    }

    /**
     * 记录包含的核销对象，按登记顺序，同一对象只出现一次
     */
    public List<WriteOffObjectBase> getWriteOffObjects() {
        // Compares by identity rather than equals, so two distinct objects that are equal are both
        // kept, while one object mapped twice appears once.
        Map<WriteOffObjectBase, Boolean> objects = new IdentityHashMap<>(16);
        List<WriteOffObjectBase> writeOffObjects = new ArrayList<>(mappings.size());
        for (RecordMapping mapping : mappings) {
            if (objects.put(mapping.getWriteOffObject(), Boolean.TRUE) == null) {
                writeOffObjects.add(mapping.getWriteOffObject());
            }
        }
        return writeOffObjects;
    }

    public List<RecordMapping> getMappings() {
        // Read-only view, so mapping() stays the only way to add entries.
        return Collections.unmodifiableList(mappings);
    }

    /**
     * 一个核销对象与记录行的对应
     */
    public static class RecordMapping {
        private final WriteOffObjectBase writeOffObject;
        private final DynamicObject recordRow;
        private final String wfInfoField;

        /**
         * Package-private, so outside code obtains mappings only through mapping().
         */
        RecordMapping(WriteOffObjectBase writeOffObject, DynamicObject recordRow, String wfInfoField) {
            this.writeOffObject = writeOffObject;
            this.recordRow = recordRow;
            this.wfInfoField = wfInfoField;
        }

        public WriteOffObjectBase getWriteOffObject() {
            return writeOffObject;
        }

        public DynamicObject getRecordRow() {
            return recordRow;
        }

        public String getWfInfoField() {
            return wfInfoField;
        }
    }
}
