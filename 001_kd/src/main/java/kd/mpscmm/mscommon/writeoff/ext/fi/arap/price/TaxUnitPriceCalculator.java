package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import java.math.BigDecimal;

/**
 * 按含税单价计算：价税合计 = 数量 × 含税单价 − 折扣额，税额 = 价税合计 × 税率 / (1 + 税率) + 税额调整，金额 = 价税合计 − 税额
 */
public class TaxUnitPriceCalculator extends AbstractPriceCalculator {

    private final BigDecimal taxUnitPrice;
    private final BigDecimal taxAdjust;
    private final BigDecimal discountAmt;

    /**
     * @param qty          数量
     * @param taxUnitPrice 含税单价
     * @param taxRate      税率(%)
     * @param discountMode 折扣方式
     * @param discountRate 折扣率(%)或单位折扣额（含税）
     * @param amtScale     金额精度
     * @param taxAdjust    税额调整，加在算出的税额上
     * @param discountAmt  折扣额（含税），折扣方式为 TOTAL 时使用
     */
    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
                                  BigDecimal discountRate, int amtScale, BigDecimal taxAdjust, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, amtScale);
        this.taxUnitPrice = taxUnitPrice == null ? BigDecimal.ZERO : taxUnitPrice;
        this.taxAdjust = taxAdjust == null ? BigDecimal.ZERO : taxAdjust;
        this.discountAmt = discountAmt == null ? BigDecimal.ZERO : discountAmt;
    }

    @Override
    public void calculate() {
        BigDecimal gross = qty.multiply(taxUnitPrice);
        BigDecimal discount = DISCOUNT_TOTAL.equals(discountMode) ? discountAmt : rateDiscount(gross);
        discountamount = round(discount);
        pricetaxtotal = round(gross.subtract(discount));
        tax = taxOfTaxIncluded(pricetaxtotal).add(taxAdjust);
        amount = pricetaxtotal.subtract(tax);
    }
}
