package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import java.math.BigDecimal;

/**
 * 按不含税单价计算：金额 = 数量 × 单价 − 不含税折扣额，税额 = 金额 × 税率 + 税额调整，价税合计 = 金额 + 税额；
 * 折扣额按含税口径给出（不含税折扣额 × (1 + 税率)）
 */
public class UnitPriceCalculator extends AbstractPriceCalculator {

    private final BigDecimal unitPrice;
    private final BigDecimal taxAdjust;
    private final BigDecimal discountAmt;

    /**
     * @param qty          数量
     * @param unitPrice    单价（不含税）
     * @param taxRate      税率(%)
     * @param discountMode 折扣方式
     * @param discountRate 折扣率(%)或单位折扣额（不含税）
     * @param amtScale     金额精度
     * @param taxAdjust    税额调整，加在算出的税额上
     * @param discountAmt  折扣额（含税），折扣方式为 TOTAL 时使用
     */
    public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
                               BigDecimal discountRate, int amtScale, BigDecimal taxAdjust, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, amtScale);
        this.unitPrice = unitPrice == null ? BigDecimal.ZERO : unitPrice;
        this.taxAdjust = taxAdjust == null ? BigDecimal.ZERO : taxAdjust;
        this.discountAmt = discountAmt == null ? BigDecimal.ZERO : discountAmt;
    }

    @Override
    public void calculate() {
        BigDecimal gross = qty.multiply(unitPrice);
        boolean byTotal = DISCOUNT_TOTAL.equals(discountMode);
        BigDecimal noTaxDiscount = byTotal ? excludeTax(discountAmt) : rateDiscount(gross);
        amount = round(gross.subtract(noTaxDiscount));
        tax = taxOfTaxExcluded(amount).add(taxAdjust);
        pricetaxtotal = amount.add(tax);
        discountamount = round(byTotal ? discountAmt : includeTax(noTaxDiscount));
    }
}
