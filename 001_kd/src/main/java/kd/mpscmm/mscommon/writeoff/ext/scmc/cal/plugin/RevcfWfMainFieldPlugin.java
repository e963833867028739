/*
 * Supplies the main write-off amount for revenue confirmation bills as pricetaxtotal minus tax,
 * both read from the bill header.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;

/**
 * 收入确认核销主字段：价税合计扣除税额，按不含税金额核销
 */
public class RevcfWfMainFieldPlugin extends AbstractMainFieldCalPlugin {

	@Override
	public String getPluginField() {
		return "amount";
	}

	@Override
	protected String getBillType() {
		return "ar_revcfmbill";
	}

	@Override
	protected String getEntryKey() {
		// A null entry key means the calc fields are read from the bill header, matching how
		// WriteBackVerifyStatusPlugin treats null.
		return null;
	}

	@Override
	protected String[] getCalFields() {
		return new String[] { "pricetaxtotal", "tax" };
	}

	@Override
	protected BigDecimal calculate(Function<String, BigDecimal> values) {
		// With pricetaxtotal 113 and tax 13, the bill is written off for 100.
		return values.apply("pricetaxtotal").subtract(values.apply("tax"));
	}
}
