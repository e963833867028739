package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销结束反写插件，反写源单之后执行
 */
@SdkPublic
public interface IUnWfEndWriteBackPlugin extends IWriteOffBasePlugin {

    /**
     * 反核销反写结束
     * @param dbRouteKey 反写单据所在的数据库路由
     * @param records 反核销的核销记录
     */
    void endWriteBack(String dbRouteKey, List<DynamicObject> records);
}
