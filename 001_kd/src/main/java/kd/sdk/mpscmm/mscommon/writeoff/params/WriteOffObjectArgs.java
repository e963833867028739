/*
 * Wraps a WriteOffObjectBase and exposes its type configuration and its write-off bill
 * configuration as DynamicObjects by delegating to it.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 核销的参数
 */
public class WriteOffObjectArgs {
    private WriteOffObjectBase writeOffObjectBase;
    /**
     * The wrapped object must not be null, because both configuration getters call it directly.
     */
    public WriteOffObjectArgs(WriteOffObjectBase writeOffObjectBase){
        this.writeOffObjectBase = writeOffObjectBase;
    }

    /**
     * 被核销单据，原有运行时对象，推荐使用{@link #getTypeConfig()}和{@link #getWriteOffBillConfig()}
     */
    @SdkDeprecated
    public WriteOffObjectBase getWriteOffObjectBase(){
        return writeOffObjectBase;
    }

    /**
     * 被核销单据类型配置
     */
    public DynamicObject getTypeConfig(){
        return writeOffObjectBase.getWfTypeEntity();
    }

    /**
     * 被核销单据核销配置
     */
    public DynamicObject getWriteOffBillConfig(){
        return writeOffObjectBase.getWfBillEntity();
    }

}
