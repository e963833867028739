/*
 * Converts a quantity to a base-unit quantity and rounds it by the base unit's own precision
 * settings.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计量单位换算
 */
public class UnitConvertHelper {

    /**
     * 计量单位的精度舍入方式：2-舍位，3-进位，其余四舍五入
     */
    private static final int PRECISION_ACCOUNT_DOWN = 2;
    private static final int PRECISION_ACCOUNT_UP = 3;

    /**
     * 按换算系数算出基本单位数量，按基本单位的精度和舍入方式取位；没有基本单位时保留10位小数
     *
     * @param qty             计量单位数量
     * @param unitCoefficient 计量单位到基本单位的换算系数
     * @param baseUnit        基本单位
     * @return 基本单位数量
     */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal unitCoefficient, DynamicObject baseUnit) {
        // Neither argument may be null, since multiply runs on both. Example: 3 × 0.3333 = 0.9999;
        // with precision 2 this gives 0.99 when precisionaccount is 2, 1.00 when it is 3, and 1.00
        // by half-up otherwise.
        BigDecimal baseQty = qty.multiply(unitCoefficient);
        if (baseUnit == null) {
            return baseQty.setScale(10, RoundingMode.HALF_UP);
        }
        int precision = baseUnit.getInt("precision");
        int precisionAccount = baseUnit.getInt("precisionaccount");
        if (precisionAccount == PRECISION_ACCOUNT_DOWN) {
            return baseQty.setScale(precision, RoundingMode.DOWN);
        } else if (precisionAccount == PRECISION_ACCOUNT_UP) {
            return baseQty.setScale(precision, RoundingMode.UP);
        }
        return baseQty.setScale(precision, RoundingMode.HALF_UP);
    }
}
