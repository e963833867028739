package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销结束反写插件，反写源单之后执行
 */
@SdkPublic
public interface IWfEndWriteBackPlugin extends IWriteOffBasePlugin {

    /**
     * 核销反写结束
     * @param dbRouteKey 反写单据所在的数据库路由
     * @param records 核销记录
     */
    void endWriteBack(String dbRouteKey, List<DynamicObject> records);
}
