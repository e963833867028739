/*
 * Gives the abstract main-field calculation the sim_vatinvoice bill, its items entry, and
 * tax_amount as the single input field.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;

/**
 * 增值税销项发票核销主字段：发票税额
 */
public class TcvatOutInvoiceTaxWfMainFieldCalPlugin extends AbstractMainFieldCalPlugin {

	@Override
	public String getPluginField() {
		return "localamount";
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
		return new String[] { "tax_amount" };
	}

	@Override
	protected BigDecimal calculate(Function<String, BigDecimal> values) {
		// Passes the line's tax_amount through unchanged as localamount.
		return values.apply("tax_amount");
	}
}
