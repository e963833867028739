/*
 * Wraps an IPriceCalculate: calculate() first runs the wrapped original-currency calculation, then
 * converts its price-tax total and amount to local currency and takes local tax as their
 * difference. The original-currency getters read straight through to the wrapped calculator, while
 * the three local getters return fields that stay zero until calculate() has run.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 原币价格计算后折算本位币：直接标价法乘汇率，间接标价法（quotation 为 "1"）除汇率，按本位币精度四舍五入；
 * 税额本位币 = 价税合计本位币 − 金额本位币，保证本位币三者平衡
 */
public class PriceLocalCalculator {

    private final IPriceCalculate calculator;
    private final BigDecimal exchangeRate;
    private final int baseScale;
    private final String quotation;

    private BigDecimal amountlocal = BigDecimal.ZERO;
    private BigDecimal taxlocal = BigDecimal.ZERO;
    private BigDecimal pricetaxtotallocal = BigDecimal.ZERO;

    /**
     * @param calculator   原币计算
     * @param exchangeRate 汇率
     * @param baseScale    本位币金额精度
     * @param quotation    换算方式，"1" 为间接标价法
     */
    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int baseScale, String quotation) {
        this.calculator = calculator;
        this.exchangeRate = exchangeRate;
        this.baseScale = baseScale;
        this.quotation = quotation;
    }

    public void calculate() {
        calculator.calculate();
        pricetaxtotallocal = toLocal(calculator.getPricetaxtotal());
        amountlocal = toLocal(calculator.getAmount());
        // Local tax is derived rather than converted, so the three local values always balance.
        // With total 113.00, amount 100.00, rate 7.1234 and scale 2, the total becomes 804.94, the
        // amount 712.34 and the tax 92.60.
        taxlocal = pricetaxtotallocal.subtract(amountlocal);
    }

    private BigDecimal toLocal(BigDecimal value) {
        if ("1".equals(quotation)) {
            // A zero exchange rate makes this divide throw ArithmeticException, whereas the
            // multiply branch would just yield zero.
            return value.divide(exchangeRate, baseScale, RoundingMode.HALF_UP);
        }
        return value.multiply(exchangeRate).setScale(baseScale, RoundingMode.HALF_UP);
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getTaxlocal() {
        return taxlocal;
    }

    public BigDecimal getDiscountamount() {
        return calculator.getDiscountamount();
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }
}
