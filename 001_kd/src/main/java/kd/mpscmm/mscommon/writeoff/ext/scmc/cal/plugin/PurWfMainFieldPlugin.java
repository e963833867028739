/*
 * Supplies the main write-off quantity for purchase-in bill entries as baseqty minus
 * returnbaseqty.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;

/**
 * 采购核销主字段：入库基本数量扣除已退库基本数量，退库部分不参与采购发票核销
 */
public class PurWfMainFieldPlugin extends AbstractMainFieldCalPlugin {

	@Override
	public String getPluginField() {
		return "baseqty";
	}

	@Override
	protected String getBillType() {
		return "im_purinbill";
	}

	@Override
	protected String getEntryKey() {
		return "billentry";
	}

	@Override
	protected String[] getCalFields() {
		return new String[] { "baseqty", "returnbaseqty" };
	}

	@Override
	protected BigDecimal calculate(Function<String, BigDecimal> values) {
		// With baseqty 100 and returnbaseqty 30, the entry is written off for 70.
		return values.apply("baseqty").subtract(values.apply("returnbaseqty"));
	}
}
