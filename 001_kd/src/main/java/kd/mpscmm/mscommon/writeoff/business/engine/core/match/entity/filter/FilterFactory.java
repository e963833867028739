/*
 * Builds two special filters as anonymous AbstractWFFilter subclasses. One rejects every
 * candidate. The other accepts candidates whose target field is empty, and WfMatchRelation uses it
 * when the source value is empty and the condition treats empty values as equal.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.AbstractWFFilter;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 特殊过滤器的工厂：不匹配任何对象的过滤器、按空值匹配的过滤器
 */
public class FilterFactory {

    /**
     * 不匹配任何对象
     */
    public static IWFFilter createFalse() {
        return new AbstractWFFilter() {
            @Override
            public boolean isMatch(WriteOffObjectBase writeOffObject) {
                return false;
            }
        };
    }

    /**
     * 源值为空且空值视为相等时：目标字段为空（null、空白文本，基础资料主键为0）的对象匹配
     *
     * @param fieldKey 目标字段标识
     * @param tgtPropType 目标字段属性
     * @param emptyValue 源单上的空值（不参与判断）
     */
    public static IWFFilter createEqualsEmpty(String fieldKey, IDataEntityProperty tgtPropType, Object emptyValue) {
        return new AbstractWFFilter() {
            @Override
            public boolean isMatch(WriteOffObjectBase writeOffObject) {
                // The target value is normalized through getObjectPk before the emptiness checks,
                // as in WFMatchFilter.
                Object value = DynamicObjectUtil.getObjectPk(writeOffObject.getValue(fieldKey));
                if (value == null) {
                    return true;
                }
                if (value instanceof String) {
                    // Text counts as empty when it is blank after trimming, so "  " matches.
                    return ((String) value).trim().isEmpty();
                }
                // Zero counts as empty only on a basedata field. For example, a basedata value 0L
                // matches, while 0 in a plain numeric field does not.
                return tgtPropType instanceof BasedataProp && value instanceof Number && ((Number) value).longValue() == 0L;
            }
        };
    }
}
