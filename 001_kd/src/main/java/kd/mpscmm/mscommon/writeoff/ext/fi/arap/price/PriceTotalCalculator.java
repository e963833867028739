package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按价税合计计算：税额 = 价税合计 × 税率 / (1 + 税率)，金额 = 价税合计 − 税额；
 * 价税合计为折后值，折扣率时折扣额 = 价税合计 × 折扣率 / (1 − 折扣率)，单位折扣额时折扣额 = 数量 × 单位折扣额
 */
public class PriceTotalCalculator extends AbstractPriceCalculator {

    private final BigDecimal priceTaxTotal;

    /**
     * @param qty           数量
     * @param priceTaxTotal 价税合计
     * @param taxRate       税率(%)
     * @param discountMode  折扣方式
     * @param discountRate  折扣率(%)或单位折扣额
     * @param amtScale      金额精度
     */
    public PriceTotalCalculator(BigDecimal qty, BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode,
                                BigDecimal discountRate, int amtScale) {
        super(qty, taxRate, discountMode, discountRate, amtScale);
        this.priceTaxTotal = priceTaxTotal == null ? BigDecimal.ZERO : priceTaxTotal;
    }

    @Override
    public void calculate() {
        pricetaxtotal = round(priceTaxTotal);
        tax = taxOfTaxIncluded(pricetaxtotal);
        amount = pricetaxtotal.subtract(tax);
        if (DISCOUNT_PERCENT.equals(discountMode) && discountRate.compareTo(HUNDRED) < 0) {
            discountamount = pricetaxtotal.multiply(discountRate).divide(HUNDRED.subtract(discountRate), amtScale, RoundingMode.HALF_UP);
        } else {
            discountamount = round(DISCOUNT_UNIT.equals(discountMode) ? qty.multiply(discountRate) : BigDecimal.ZERO);
        }
    }
}
