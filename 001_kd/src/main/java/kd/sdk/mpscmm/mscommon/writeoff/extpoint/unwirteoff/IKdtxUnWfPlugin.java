package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销最终一致性（KDTX）插件，在反核销的最终一致性服务中执行
 */
@SdkPublic
public interface IKdtxUnWfPlugin extends IWriteOffBasePlugin {

    /**
     * 反核销时处理核销记录
     * @param records 反核销的核销记录
     */
    void kdtxBackWfPlugin(List<DynamicObject> records);
}
