/*
 * Supplies the localamount main field for export declaration entries from mylaj, exchangerate and
 * edrate.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;

/**
 * 出口退税额核销主字段：美元离岸价 × 汇率 × 退税率%，保留2位小数
 */
public class CktsTeExportMainWriteOffPlugin extends AbstractMainFieldCalPlugin {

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
		return new String[] { "mylaj", "exchangerate", "edrate" };
	}

	@Override
	protected BigDecimal calculate(Function<String, BigDecimal> values) {
		// edrate is a percentage, so the product is divided by 100 and rounded half-up to cents:
		// 1000 × 7 × 13 / 100 = 910.00.
		return values.apply("mylaj").multiply(values.apply("exchangerate")).multiply(values.apply("edrate"))
				.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
	}
}
