package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销校验插件
 */
@SdkPublic
public interface IWriteOffCheckPlugin extends IWriteOffBasePlugin {

    /**
     * 单条记录校验，不通过时可抛出异常
     * @param record 核销记录
     * @return 是否通过，默认通过
     */
    default boolean check(DynamicObject record) {
        return true;
    }

    /**
     * 单条记录校验，不抛出异常
     * @param record 核销记录
     * @return 是否通过，默认按 {@link #check(DynamicObject)} 的结果，抛出业务异常视为不通过
     */
    default boolean checkWithoutException(DynamicObject record) {
        try {
            return check(record);
        } catch (KDBizException e) {
            return false;
        }
    }

    /**
     * 整批记录校验，不通过时可抛出异常
     * @param records 核销记录
     * @return 是否通过，默认通过
     */
    default boolean batchCheck(List<DynamicObject> records) {
        return true;
    }
}
