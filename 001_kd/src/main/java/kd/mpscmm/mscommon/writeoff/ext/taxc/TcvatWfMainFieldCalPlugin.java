/*
 * Gives the abstract main-field calculation the sim_vatinvoice bill, its items entry, and the
 * amount and tax fields it sums into amount.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;

/**
 * 增值税销项发票核销主字段：价税合计 = 金额 + 税额
 */
public class TcvatWfMainFieldCalPlugin extends AbstractMainFieldCalPlugin {

	@Override
	public String getPluginField() {
		return "amount";
	}

	@Override
	protected String getBillType() {
		return "sim_vatinvoice";
	}

	@Override
	protected String getEntryKey() {
		return "items";
	}

	@Override
	protected String[] getCalFields() {
		return new String[] { "detail_amount", "tax_amount" };
	}

	@Override
	protected BigDecimal calculate(Function<String, BigDecimal> values) {
		// Example: detail_amount 100 plus tax_amount 13 gives 113.
		return values.apply("detail_amount").add(values.apply("tax_amount"));
	}
}
