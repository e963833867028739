package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import java.math.BigDecimal;

/**
 * 单据行价格计算：由数量、单价（或价税合计）、税率、折扣算出金额、税额、价税合计、折扣额（原币）
 */
public interface IPriceCalculate {

    /**
     * 按构造时给定的数据计算，计算后才能取结果
     */
    void calculate();

    /**
     * @return 金额（不含税）
     */
    BigDecimal getAmount();

    /**
     * @return 税额
     */
    BigDecimal getTax();

    /**
     * @return 价税合计
     */
    BigDecimal getPricetaxtotal();

    /**
     * @return 折扣额（含税口径）
     */
    BigDecimal getDiscountamount();
}
