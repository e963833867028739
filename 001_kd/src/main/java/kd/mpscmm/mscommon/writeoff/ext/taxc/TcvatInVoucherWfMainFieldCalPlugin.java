/*
 * Gives the abstract main-field calculation the gl_voucher bill, its entries entry, and the two
 * local-currency fields it reads.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;

/**
 * 增值税进项凭证核销主字段：进项税额 = 借方本位币 − 贷方本位币
 */
public class TcvatInVoucherWfMainFieldCalPlugin extends AbstractMainFieldCalPlugin {

	@Override
	public String getPluginField() {
		return "localamount";
	}

	@Override
	protected String getBillType() {
		return "gl_voucher";
	}

	@Override
	protected String getEntryKey() {
		return "entries";
	}

	@Override
	protected String[] getCalFields() {
		return new String[] { "debitlocal", "creditlocal" };
	}

	@Override
	protected BigDecimal calculate(Function<String, BigDecimal> values) {
		// Debit minus credit per entry. For example, debit 100 and credit 30 give 70, while a
		// credit-only line of 50 gives -50.
		return values.apply("debitlocal").subtract(values.apply("creditlocal"));
	}
}
