/*
 * Extends the numerator config with the plug-in match flag and a filter over the denominator bill,
 * built from the row's condition JSON. The filter is converted against the bill entity read
 * through the inherited getBillEntity, so the row's bill alias reference must be set.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;

/**
 * 分摊标准的分母（denominatorentry 行）：分母单据（sharewfbillalias）上按取值方式取得的值之和，
 * 或按分母匹配插件取得
 */
public class DenominatorConfig extends NumeratorConfig {

    public DenominatorConfig(DynamicObject valueRow) {
        super(valueRow);
    }

    /**
     * 是否由分母匹配插件（扩展点 FEESHARE_DEMONBILL_MATCH）给出分母
     */
    public boolean isPluginMatch() {
        return getObj().getBoolean("ispluginmatch");
    }

    /**
     * 分母单据的过滤条件（filterconditiondesc_tag），未配置时为空
     */
    public Collection<QFilter> getFilters() {
        // Each call returns a new list that is empty when the condition is blank or converts to
        // null, so callers never get null.
        Collection<QFilter> filters = new ArrayList<>(1);
        String condition = getObj().getString("filterconditiondesc_tag");
        if (StringUtils.isNotBlank(condition)) {
            QFilter filter = ConditionHelper.getQFiltersFromConditon(getBillEntity(), ConditionHelper.parseCondtion(condition));
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters;
    }
}
