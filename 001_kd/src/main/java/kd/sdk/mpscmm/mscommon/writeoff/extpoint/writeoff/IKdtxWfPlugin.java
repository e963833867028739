package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销最终一致性（KDTX）插件，核销记录保存后在最终一致性服务中执行
 */
@SdkPublic
public interface IKdtxWfPlugin extends IWriteOffBasePlugin {

    /**
     * 处理核销记录
     * @param records 核销记录
     * @param param 核销时由 {@link #getKdtxWfPluginParam(List)} 组装的参数
     */
    void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> param);

    /**
     * 核销时组装传给 {@link #kdtxWfPlugin(List, Map)} 的参数
     * @param recordMapping 核销记录的KDTX参数
     * @return 插件参数，默认为空
     */
    default Map<String, Object> getKdtxWfPluginParam(List<Map<String, Object>> recordMapping) {
        return new HashMap<>(16);
    }
}
