package kd.mpscmm.mscommon.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description: DynamicObject工具类
 */
@SdkDeprecated
public class DynamicObjectUtil {
    /**
     * 取得单据主键，对象为空时返回0
     *
     * @param dyo 动态对象
     * @return long 单据主键
     */
    public static Long getPkValue(DynamicObject dyo) {
        // A null object yields 0 instead of an exception, so callers must treat 0 as "no object".
        if (dyo == null) {
            return 0L;
        }
        return dyo.getLong("id");
    }
}
