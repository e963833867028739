package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销业务插件
 */
@SdkPublic
public interface IUnWriteOffPlugin extends IWriteOffBasePlugin {

    /**
     * 删除核销自动生成的单据之前调用
     * @param billType 自动生成单据的单据标识
     * @param idList 自动生成单据的主键
     */
    default void autoBillDelete(String billType, List<Long> idList) {
    }

    /**
     * 核销记录删除（或冲销）之前调用
     * @param records 核销记录
     */
    default void beforeWfRecordDelete(List<DynamicObject> records) {
    }

    /**
     * 单条核销记录反核销之前调用
     * @param record 核销记录
     */
    default void beforeBackWriteOff(DynamicObject record) {
    }

    /**
     * 自定义构建反核销反写SQL
     * @param records 核销记录
     * @return key:数据库路由，value:SQL语句与参数列表；默认为null，不追加反写
     */
    default Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        return null;
    }
}
