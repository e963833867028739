/*
 * Pairs one bill configuration with the write-off objects grouped under it. The list is held by
 * reference, so changes made through the getter or by the list's original owner show in the group.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;

/**
 * 一个核销单据（核销类型的一行单据配置）的一组核销对象
 */
public class WriteOffBillGroup {

    /**
     * Set once at construction; subclasses add scheme and match data on top of it.
     */
    private final WriteOffBillConfig billTypeConfig;

    /**
     * 组内核销对象，调用方可直接增删
     */
    private final List<WriteOffObject> writeOffObjects;

    public WriteOffBillGroup(WriteOffBillConfig billTypeConfig, List<WriteOffObject> writeOffObjects) {
        this.billTypeConfig = billTypeConfig;
        this.writeOffObjects = writeOffObjects;
    }

    public WriteOffBillConfig getBillTypeConfig() {
        return billTypeConfig;
    }

    public List<WriteOffObject> getWriteOffObjects() {
        return writeOffObjects;
    }
}
