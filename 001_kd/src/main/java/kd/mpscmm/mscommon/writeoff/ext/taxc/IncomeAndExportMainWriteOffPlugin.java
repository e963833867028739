/*
 * Supplies the localamount main field for export declaration entries from mylaj and exchangerate.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;

/**
 * 收入与出口报关单核销主字段：人民币离岸价 = 美元离岸价 × 汇率，保留2位小数
 */
public class IncomeAndExportMainWriteOffPlugin extends AbstractMainFieldCalPlugin {

	@Override
	public String getPluginField() {
		return "localamount";
	}

	@Override
	protected String getBillType() {
		return "tdm_export_declaration";
	}

	@Override
	protected String getEntryKey() {
		return "entryentity";
	}

	@Override
	protected String[] getCalFields() {
		return new String[] { "mylaj", "exchangerate" };
	}

	@Override
	protected BigDecimal calculate(Function<String, BigDecimal> values) {
		// Rounded half-up to two places after multiplying: 100.005 × 1 becomes 100.01, and 1234.5
		// × 6.9 gives 8518.05.
		return values.apply("mylaj").multiply(values.apply("exchangerate")).setScale(2, RoundingMode.HALF_UP);
	}
}
