package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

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
}
