/*
 * Base for price calculators that holds the inputs, the tax and discount arithmetic, and the four
 * result values behind the IPriceCalculate getters. Null quantity, tax rate and discount rate
 * become zero at construction. Intermediate values keep CALC_SCALE decimals; only the tax helpers
 * and round cut values to the currency scale amtScale. The result fields start at zero, and the
 * getters return whatever has been assigned to them.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 价格计算公共部分：折扣方式、税率换算与结果
 * 折扣方式：NULL-无折扣，PERCENT-折扣率(%)，UNIT-单位折扣额，TOTAL-折扣额（按给定折扣额）
 * 税率以百分数给出，如 13 表示 13%；金额按币别精度四舍五入
 */
public abstract class AbstractPriceCalculator implements IPriceCalculate {

    protected static final String DISCOUNT_PERCENT = "PERCENT";
    protected static final String DISCOUNT_UNIT = "UNIT";
    protected static final String DISCOUNT_TOTAL = "TOTAL";

    /**
     * 中间结果的精度
     */
    protected static final int CALC_SCALE = 10;

    protected static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    protected final BigDecimal qty;
    protected final BigDecimal taxRate;
    protected final String discountMode;
    protected final BigDecimal discountRate;
    protected final int amtScale;

    protected BigDecimal amount = BigDecimal.ZERO;
    protected BigDecimal tax = BigDecimal.ZERO;
    protected BigDecimal pricetaxtotal = BigDecimal.ZERO;
    protected BigDecimal discountamount = BigDecimal.ZERO;

    protected AbstractPriceCalculator(BigDecimal qty, BigDecimal taxRate, String discountMode, BigDecimal discountRate, int amtScale) {
        this.qty = qty == null ? BigDecimal.ZERO : qty;
        this.taxRate = taxRate == null ? BigDecimal.ZERO : taxRate;
        // discountMode is kept as given; null or any unrecognised text means rateDiscount returns
        // zero.
        this.discountMode = discountMode;
        this.discountRate = discountRate == null ? BigDecimal.ZERO : discountRate;
        this.amtScale = amtScale;
    }

    /**
     * 按折扣方式算出的折扣额，基数为 gross（数量×单价），单位折扣额按数量计；无折扣或按折扣额给定时为0
     */
    protected BigDecimal rateDiscount(BigDecimal gross) {
        if (DISCOUNT_PERCENT.equals(discountMode)) {
            // Example: gross 200 with PERCENT and rate 10 gives 20.0000000000; UNIT with rate 2
            // and quantity 5 gives 10, which is left unscaled.
            return gross.multiply(discountRate).divide(HUNDRED, CALC_SCALE, RoundingMode.HALF_UP);
        } else if (DISCOUNT_UNIT.equals(discountMode)) {
            return qty.multiply(discountRate);
        }
        return BigDecimal.ZERO;
    }

    /**
     * 含税额换算为不含税额：value / (1 + 税率%)
     */
    protected BigDecimal excludeTax(BigDecimal value) {
        // Example at 13%: 113 × 100 / 113 = 100.0000000000. A tax rate of -100 makes the divisor
        // zero, and divide then throws ArithmeticException.
        return value.multiply(HUNDRED).divide(HUNDRED.add(taxRate), CALC_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 不含税额换算为含税额：value × (1 + 税率%)
     */
    protected BigDecimal includeTax(BigDecimal value) {
        return value.multiply(HUNDRED.add(taxRate)).divide(HUNDRED, CALC_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 含税额中的税额：value × 税率% / (1 + 税率%)，按金额精度
     */
    protected BigDecimal taxOfTaxIncluded(BigDecimal value) {
        // Example at 13% with amtScale 2: 113 × 13 / 113 = 13.00, rounded straight to the amount
        // scale with no intermediate step.
        return value.multiply(taxRate).divide(HUNDRED.add(taxRate), amtScale, RoundingMode.HALF_UP);
    }

    /**
     * 不含税额的税额：value × 税率%，按金额精度
     */
    protected BigDecimal taxOfTaxExcluded(BigDecimal value) {
        return value.multiply(taxRate).divide(HUNDRED, amtScale, RoundingMode.HALF_UP);
    }

    protected BigDecimal round(BigDecimal value) {
        return value.setScale(amtScale, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public BigDecimal getTax() {
        return tax;
    }

    @Override
    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    @Override
    public BigDecimal getDiscountamount() {
        return discountamount;
    }
}
