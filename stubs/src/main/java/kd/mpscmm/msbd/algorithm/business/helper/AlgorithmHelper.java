// Stand-in for the host platform: a small working replacement for the msbd application's algorithm helper, which
// recalculates an entry's amount fields after one of them changed.
package kd.mpscmm.msbd.algorithm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AlgorithmHelper {
	private static final int AMOUNT_SCALE = 2;
	private static final int PRICE_SCALE = 6;
	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	/**
	 * The fields that follow from the changed amount: from "amountandtax" the tax (amountandtax * taxrate / (100 +
	 * taxrate)) and "amount"; from "amount" the tax (amount * taxrate / 100) and "amountandtax"; then the unit prices
	 * "price" and "priceandtax" over "qty". Amounts are rounded to 2 places, prices to 6. Only fields the entry has
	 * are returned; taxrate is a percentage.
	 */
	public static Map<String, Object> entryCalculate(String entity, DynamicObject entry, String changedField) {
		BigDecimal taxRate = value(entry, "taxrate");
		BigDecimal amount;
		BigDecimal amountAndTax;
		BigDecimal tax;
		if ("amountandtax".equals(changedField)) {
			amountAndTax = value(entry, "amountandtax").setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
			tax = amountAndTax.multiply(taxRate).divide(HUNDRED.add(taxRate), AMOUNT_SCALE, RoundingMode.HALF_UP);
			amount = amountAndTax.subtract(tax);
		} else if ("amount".equals(changedField)) {
			amount = value(entry, "amount").setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
			tax = amount.multiply(taxRate).divide(HUNDRED, AMOUNT_SCALE, RoundingMode.HALF_UP);
			amountAndTax = amount.add(tax);
		} else {
			throw new IllegalArgumentException("No calculation from " + changedField + " on " + entity);
		}
		Map<String, Object> result = new LinkedHashMap<>();
		put(entry, result, "amount", amount);
		put(entry, result, "taxamount", tax);
		put(entry, result, "amountandtax", amountAndTax);
		BigDecimal qty = value(entry, "qty");
		if (qty.signum() != 0) {
			put(entry, result, "price", amount.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP));
			put(entry, result, "priceandtax", amountAndTax.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP));
		}
		return result;
	}

	private static BigDecimal value(DynamicObject entry, String field) {
		BigDecimal value = entry.getDataEntityType().getProperty(field) == null ? null : entry.getBigDecimal(field);
		return value == null ? BigDecimal.ZERO : value;
	}

	private static void put(DynamicObject entry, Map<String, Object> result, String field, BigDecimal value) {
		if (entry.getDataEntityType().getProperty(field) != null) {
			result.put(field, value);
		}
	}
}
