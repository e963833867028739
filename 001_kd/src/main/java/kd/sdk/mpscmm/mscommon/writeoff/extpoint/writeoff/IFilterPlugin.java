package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 过滤方案取队列对象的条件的插件
 */
@SdkPublic
@SdkDeprecated
public interface IFilterPlugin extends IWriteOffBasePlugin {
    /**
     * 重新过滤参与核销的对象
     * @param writeOffObjects 参与核销的对象
     */
    default void filterCondition(List<WriteOffObjectArgs> writeOffObjects) {
    }
}
