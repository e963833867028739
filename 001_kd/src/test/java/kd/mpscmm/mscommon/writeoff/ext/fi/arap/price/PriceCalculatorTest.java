package kd.mpscmm.mscommon.writeoff.ext.fi.arap.price;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The line arithmetic the red-blue reversal bills are recalculated with: tax, discount and local currency.
 */
class PriceCalculatorTest {

	private static List<String> calc(IPriceCalculate calculator, String rate, String quotation) {
		PriceLocalCalculator local = new PriceLocalCalculator(calculator, new BigDecimal(rate), 2, quotation);
		local.calculate();
		return List.of(local.getAmount(), local.getTax(), local.getPricetaxtotal(), local.getDiscountamount(),
				local.getAmountlocal(), local.getTaxlocal(), local.getPricetaxtotallocal()).stream().map(BigDecimal::toPlainString).toList();
	}

	private static BigDecimal d(String v) {
		return new BigDecimal(v);
	}

	@Test
	void taxIncludedPriceWithPercentDiscountAndDirectQuotation() {
		// 10 x 11.3 = 113, 10% off = 101.70 incl. 13% tax (11.70); local x 7, local tax is the local total minus the local amount
		assertEquals(List.of("90.00", "11.70", "101.70", "11.30", "630.00", "81.90", "711.90"),
				calc(new TaxUnitPriceCalculator(d("10"), d("11.3"), d("13"), "PERCENT", d("10"), 2, BigDecimal.ZERO, BigDecimal.ZERO), "7", "0"));
	}

	@Test
	void taxExcludedPriceOfARedLineKeepsTheGivenTotalDiscount() {
		// -3 x 10 = -30 with a discount of -6.78 incl. tax (= -6 excl.): amount -24, tax 13% -3.12
		assertEquals(List.of("-24.00", "-3.12", "-27.12", "-6.78", "-24.00", "-3.12", "-27.12"),
				calc(new UnitPriceCalculator(d("-3"), d("10"), d("13"), "TOTAL", d("2"), 2, BigDecimal.ZERO, d("-6.78")), "1", "0"));
		// a per-unit discount of 2 excl. tax gives the same line; half-up rounding of 3 x 10.005 = 30.015
		assertEquals(calc(new UnitPriceCalculator(d("-3"), d("10"), d("13"), "TOTAL", d("2"), 2, BigDecimal.ZERO, d("-6.78")), "1", "0"),
				calc(new UnitPriceCalculator(d("-3"), d("10"), d("13"), "UNIT", d("2"), 2, BigDecimal.ZERO, BigDecimal.ZERO), "1", "0"));
		assertEquals("30.02", calc(new UnitPriceCalculator(d("3"), d("10.005"), d("0"), "NULL", d("0"), 2, BigDecimal.ZERO, BigDecimal.ZERO), "1", "0").get(0));
	}

	@Test
	void priceTaxTotalSplitsOutTheTaxAndIndirectQuotationDivides() {
		// -100 incl. 13%: tax -11.50, amount -88.50; quotation 1 divides by 8: -12.50 and -11.06, local tax -1.44
		assertEquals(List.of("-88.50", "-11.50", "-100.00", "0.00", "-11.06", "-1.44", "-12.50"),
				calc(new PriceTotalCalculator(d("1"), d("-100"), d("13"), "NULL", BigDecimal.ZERO, 2), "8", "1"));
	}
}
