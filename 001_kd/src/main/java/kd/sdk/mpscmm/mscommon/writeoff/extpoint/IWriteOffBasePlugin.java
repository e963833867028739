/*
 * Base contract for the write-off and unwrite-off plugin interfaces. Each implementer must name
 * the write-off types it serves through getWriteOffTypeIds, while overriding preparePropKey is
 * optional.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint;

import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 * 核销插件基础接口：核销、反核销各扩展点插件的公共部分
 */
@SdkPublic
public interface IWriteOffBasePlugin {

    /**
     * 插件适用的核销类型
     * @return 核销类型ID集合，插件只对集合内的核销类型执行
     */
    Set<Long> getWriteOffTypeIds();

    /**
     * 插件执行前需要预先加载的字段
     * key:单据（核销记录）标识，value:字段标识集合，分录字段带分录标识前缀，如 entry.billid
     * @return 预加载字段，默认为null，表示不需要额外字段
     */
    default Map<String, Set<String>> preparePropKey() {
        return null;
    }
}
