/*
 * Supplies the amount main field for export declaration entries from the mylaj field.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;

/**
 * 生产企业出口报关单核销主字段：美元离岸价，离岸价不大于0的报关单行不参与核销（取0）
 */
public class CktsScqyExportMainWriteOffPlugin extends AbstractMainFieldCalPlugin {

	@Override
	public String getPluginField() {
		return "amount";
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
		return new String[] { "mylaj" };
	}

	@Override
	protected BigDecimal calculate(Function<String, BigDecimal> values) {
		// Negative values become 0 and positive ones pass unchanged: -50 gives 0, 120 gives 120.
		return values.apply("mylaj").max(BigDecimal.ZERO);
	}
}
