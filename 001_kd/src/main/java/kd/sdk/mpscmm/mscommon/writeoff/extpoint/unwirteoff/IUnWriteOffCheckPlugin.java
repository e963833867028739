/*
 * Unwrite-off check hook with a per-record check and a batch check. Both defaults let everything
 * through, so an implementer overrides only the check it needs. The batch form rejects by throwing
 * an exception.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销校验插件
 */
@SdkPublic
public interface IUnWriteOffCheckPlugin extends IWriteOffBasePlugin {

    /**
     * 单条核销记录校验
     * @param record 核销记录
     * @return 是否允许反核销，默认允许
     */
    default boolean check(DynamicObject record) {
        return true;
    }

    /**
     * 整批核销记录校验，不允许反核销时抛出异常
     * @param records 核销记录
     */
    default void check(List<DynamicObject> records) {
    }
}
