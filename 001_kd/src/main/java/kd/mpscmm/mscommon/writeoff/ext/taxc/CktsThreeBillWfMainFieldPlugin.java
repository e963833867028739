/*
 * Supplies the qty main field for special input invoice items, signed by the item's amount.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;

/**
 * 三单匹配进项发票核销主字段：发票数量，红字发票（金额为负）的数量取负数
 */
public class CktsThreeBillWfMainFieldPlugin extends AbstractMainFieldCalPlugin {

	@Override
	public String getPluginField() {
		return "qty";
	}

	@Override
	protected String getBillType() {
		return "rim_inv_special";
	}

	@Override
	protected String getEntryKey() {
		return "items";
	}

	@Override
	protected String[] getCalFields() {
		return new String[] { "num", "detail_amount" };
	}

	@Override
	protected BigDecimal calculate(Function<String, BigDecimal> values) {
		BigDecimal num = values.apply("num").abs();
		// The stored sign of num is discarded and replaced by the sign of detail_amount: num 5
		// with amount -200 gives -5, and with amount 0 gives 5.
		return values.apply("detail_amount").signum() < 0 ? num.negate() : num;
	}
}
