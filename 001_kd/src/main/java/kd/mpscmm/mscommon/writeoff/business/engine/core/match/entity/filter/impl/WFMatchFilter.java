/*
 * Compares a candidate's field value against a fixed value with one comparison operator. Both
 * sides are normalized through DynamicObjectUtil.getObjectPk and ordered by CommonComparator. "in"
 * succeeds when any element compares equal. Other operators map the comparator result to true or
 * false, and an unknown operator throws.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import java.util.Collection;

import kd.mpscmm.mscommon.writeoff.business.engine.core.sort.CommonComparator;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 字段比较过滤器：候选对象的字段值与给定值比较。比较符为 =、!=、<>、>、>=、<、<=、in；
 * 基础资料按主键比较，数值按大小比较
 */
public class WFMatchFilter extends AbstractWFFilter {

    private final String fieldKey;

    private final String comparison;

    private final Object value;

    /**
     * @param fieldKey 候选对象的字段标识，分录字段带分录标识，如 billentry.material.masterid
     * @param comparison 比较符
     * @param value 比较值；in 时为集合
     */
    public WFMatchFilter(String fieldKey, String comparison, Object value) {
        this.fieldKey = fieldKey;
        this.comparison = comparison;
        this.value = value;
    }

    @Override
    public boolean isMatch(WriteOffObjectBase writeOffObject) {
        // The candidate value is reduced through getObjectPk so it compares with stored keys.
        Object actual = DynamicObjectUtil.getObjectPk(writeOffObject.getValue(fieldKey));
        if ("in".equals(comparison)) {
            // For "in", the value must be a Collection, or this cast throws. For example, actual 2
            // against [1, 2] returns true on the second element.
            for (Object one : (Collection<?>) value) {
                if (compare(actual, one) == 0) {
                    return true;
                }
            }
            return false;
        }
        int result = compare(actual, value);
        switch (comparison) {
            case "=":
                return result == 0;
            case "!=":
            case "<>":
                return result != 0;
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            default:
                // Any operator outside the listed ones fails loudly instead of returning false.
                throw new IllegalArgumentException("Unknown comparison " + comparison);
        }
    }

    private static int compare(Object actual, Object expected) {
        // Only the expected side is normalized here, because the actual value was already reduced
        // in isMatch.
        return CommonComparator.getInstance().compare(actual, DynamicObjectUtil.getObjectPk(expected));
    }
}
