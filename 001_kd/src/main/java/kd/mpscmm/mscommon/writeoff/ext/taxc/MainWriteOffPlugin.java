/*
 * Supplies the qty main field for export declaration entries from fdsl1 and fdsl2.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;

/**
 * 出口报关单核销主字段：法定第一数量，没有第一数量时取法定第二数量
 */
public class MainWriteOffPlugin extends AbstractMainFieldCalPlugin {

	@Override
	public String getPluginField() {
		return "qty";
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
		return new String[] { "fdsl1", "fdsl2" };
	}

	@Override
	protected BigDecimal calculate(Function<String, BigDecimal> values) {
		BigDecimal firstQty = values.apply("fdsl1");
		// Any non-zero fdsl1, negative included, wins; only an exact zero such as 0.00 falls back
		// to fdsl2.
		return firstQty.signum() != 0 ? firstQty : values.apply("fdsl2");
	}
}
