/*
 * Provides one shared comparator for mixed values. Any DynamicObject operand is first replaced by
 * its primary key value, and the pair is then compared by the first rule in the type javadoc that
 * fits both operands.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.sort;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用比较器：null最小；数值按大小，日期按先后，基础资料按主键，其余可比较的同类值按自身顺序，否则按文本
 */
public class CommonComparator implements Comparator<Object> {

    /**
     * The comparator holds no state, so one instance serves every caller, and the private
     * constructor leaves getInstance as the only way to get it.
     */
    private static final CommonComparator INSTANCE = new CommonComparator();

    private CommonComparator() {
    }

    public static Comparator<Object> getInstance() {
        return INSTANCE;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Object o1, Object o2) {
        // Unwrapping happens before the null check, so a DynamicObject whose key value is null
        // sorts like null.
        if (o1 instanceof DynamicObject) {
            o1 = ((DynamicObject) o1).getPkValue();
        }
        if (o2 instanceof DynamicObject) {
            o2 = ((DynamicObject) o2).getPkValue();
        }
        // Two nulls are equal and a single null sorts first, e.g. compare(null, 3) returns -1.
        if (o1 == null || o2 == null) {
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        }
        if (o1 instanceof Number && o2 instanceof Number) {
            // Going through the text form lets different numeric types compare by value, and
            // BigDecimal.compareTo ignores scale: Integer 5 against Long 5 gives 0, and 1.50
            // against 1.5 also gives 0.
            return new BigDecimal(o1.toString()).compareTo(new BigDecimal(o2.toString()));
        }
        if (o1 instanceof Date && o2 instanceof Date) {
            return ((Date) o1).compareTo((Date) o2);
        }
        // The classes must match exactly, so a String against a Long falls through to text order:
        // "10" against 9 compares "10" with "9" and gives a negative result.
        if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
            return ((Comparable) o1).compareTo(o2);
        }
        return o1.toString().compareTo(o2.toString());
    }
}
