/*
 * Wraps a WriteOffObjectBase and forwards key and number access to it. The wrapper keeps no other
 * state, so every setter changes the wrapped object, which anyone else holding that object also
 * sees.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.math.BigDecimal;

import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销引擎中的核销对象，包装插件可见的 {@link WriteOffObjectBase}
 */
public class WriteOffObject {

    private WriteOffObjectBase writeOffObjectBase;

    public WriteOffObject(WriteOffObjectBase writeOffObjectBase) {
        this.writeOffObjectBase = writeOffObjectBase;
    }

    public WriteOffObjectBase getWriteOffObjectBase() {
        return writeOffObjectBase;
    }

    /**
     * 核销对象主键（核销主字段所在行的主键）
     */
    public Object getWriteOffObjectPk() {
        return writeOffObjectBase.getPkValue();
    }

    /**
     * 核销对象所在单据的主键
     */
    public Object getWriteOffBillPk() {
        return writeOffObjectBase.getWriteOffBillPk();
    }

    /**
     * 核销主字段的当前值
     */
    public void setCurWriteOffNumber(BigDecimal curWriteOffNumber) {
        writeOffObjectBase.setCurWriteOffNumber(curWriteOffNumber);
    }

    /**
     * 可核销数量：主字段当前值减去已核销数量
     */
    public void setWriteOffNumber(BigDecimal writeOffNumber) {
        writeOffObjectBase.setWriteOffNumber(writeOffNumber);
    }

    /**
     * 可核销数量与主字段当前值同号时才参与核销：已超额核销（余额反号）的对象不再核销
     */
    public boolean checkWfNumber() {
        // Signs are compared by signum, so zero counts as its own sign. Writable 0 with current
        // 100 gives 0 against 1 and returns false, writable -20 with current 100 returns false,
        // and writable 30 with current 100 returns true.
        return writeOffObjectBase.getWriteOffNumber().signum() == writeOffObjectBase.getCurWriteOffNumber().signum();
    }
}
