package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 复杂核销 - 手工核销扩展接口
 */
@SdkDeprecated
public interface IWfManualExtService {

    /**
     * 定义需手工核销的字段
     * @param writeOffTypeId 核销业务类型ID
     * @param suffix 后缀
     * @return 字段，默认为null
     */
    @SdkDeprecated
    default String manualWriteOffField(Long writeOffTypeId, String suffix){return null;}

    /**
     * 增加过滤表格
     * @param entityNumber 单据标识
     * @return 默认为空列表
     */
    @SdkDeprecated
    default List<Map<String,Object>> addFilterGrid(String entityNumber) {return Collections.emptyList();}

    /**
     * 手工核销校验
     */
    @SdkDeprecated
    default String wfManualConfirmMessage() {
        // The returned text still contains %s, and the caller fills it in.
        return ResManager.loadKDString("存在主方辅方%s不一致的数据，请重新选择。", "IWfManualExtService_4", "mpscmm-mscommon-writeoff");
    }

    /**
     * 复杂核销查询校验-增加组织、日期过滤条件
     * @return 提示信息
     */
    @SdkDeprecated
    default String wfQueryCheckMessage(String name, String number) {
        // Only name fills the placeholder in the localized message.
        return String.format(ResManager.loadKDString("单据(%s)需要增加组织和日期过滤条件。", "IWfManualExtService_9", "mpscmm-mscommon-writeoff"), name);
    }

    /**
     * 手工核销查询添加查询单据过滤条件
     * @param curEntryKey
     * @param entityNumber
     * @param billFilters
     * @param pageDataMap
     */
    @SdkDeprecated
    default void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap){    }

    /**
     * 手工核销列表页面设置默认显示过滤条件
     * @param iFormView
     * @param curEntryKey
     * @return 过滤条件，默认为null
     */
    @SdkDeprecated
    default String addDefaultPageFilterConditon(IFormView iFormView, String curEntryKey) {return null;}

    /**
     * 页面传参，为后续核销查询匹配使用
     * @param params
     * @param iFormView
     */
    @SdkDeprecated
    default void putWfParam(Map<String, Object> params, IFormView iFormView){}

    /**
     * 核销日志数据过滤
     * @return 默认为null
     */
    @SdkDeprecated
    default String viewHistoryRecordParam() { return null;}

    /**
     * Does nothing by default. Overriding this overload leaves calls to the three-argument
     * overload unchanged.
     */
    @SdkDeprecated
    default void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey){}

    /**
     * Does nothing by default. Implementers must override the overload that their caller actually
     * invokes.
     */
    @SdkDeprecated
    default void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey, IFormView iFormView){}

}
