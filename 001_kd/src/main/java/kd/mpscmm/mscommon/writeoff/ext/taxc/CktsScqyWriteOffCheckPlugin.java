/*
 * Validates each write-off record of the production-enterprise type. Rows are split into
 * export-declaration and VAT-invoice quantities per entry id. Only when the declaring
 * organization's tcetr parameter hhcbkz is byrelation are both sides prorated by quantity; the
 * invoice amount is then divided by the dollar FOB and the ratio is checked against the assist
 * limits effective today.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper.RecordRow;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * 生产企业出口报关单与销项发票核销校验：组织的换汇成本控制参数（tcetr.hhcbkz）为按关系（byrelation）时，
 * 记录的换汇成本 = 发票金额合计 ÷ 报关单美元离岸价合计（各行按记录的核销数量占行数量的比例计），须在换汇成本下限（hhcbxx）与上限（hhcbsx）之间。
 */
public class CktsScqyWriteOffCheckPlugin implements IWriteOffCheckPlugin {

	private static final Log logger = LogFactory.getLog(CktsScqyWriteOffCheckPlugin.class);

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SCQY);
	}

	@Override
	public boolean check(DynamicObject record) {
		// Quantities written off per bill entry id; merge adds rows that point at the same entry,
		// so rows of 3 and 2 on one declaration entry give 5.
		Map<Long, BigDecimal> exportQtys = new LinkedHashMap<>(8);
		Map<Long, BigDecimal> invoiceQtys = new LinkedHashMap<>(8);
		for (RecordRow row : WfRecordRowHelper.getRows(record)) {
			if ("tdm_export_declaration".equals(row.getBillType())) {
				exportQtys.merge(row.getBillEntryId(), row.getNumber(), BigDecimal::add);
			} else if ("sim_vatinvoice".equals(row.getBillType())) {
				invoiceQtys.merge(row.getBillEntryId(), row.getNumber(), BigDecimal::add);
			}
		}
		// With only one side present there is no ratio to check, and the record passes.
		if (exportQtys.isEmpty() || invoiceQtys.isEmpty()) {
			return true;
		}
		// The declaration's quantity column is chosen from the record's write-off type through
		// TaxcWriteOffUtil.
		String numCol = TaxcWriteOffUtil.getTypeSourceNumCol(record.getDynamicObject("writeofftypeid").getPkValue());
		List<DynamicObject> exports = QueryServiceHelper.query("tdm_export_declaration",
				"org, entryentity.id as entryid, entryentity.mylaj as mylaj, entryentity." + numCol + " as qty",
				new QFilter("entryentity.id", "in", exportQtys.keySet()).toArray());
		// The organization of the first returned declaration entry selects the parameter set.
		Long orgId = exports.get(0).getLong("org");
		if (!"byrelation".equals(CktsThreeBillWriteOffCheckPlugin.getZeroDeclareParameter("tcetr", "hhcbkz", orgId))) {
			return true;
		}
		// Sum of each entry's mylaj scaled by the share of its quantity written off here, e.g.
		// 1000 × 40 / 100 = 400.
		BigDecimal fob = exports.stream().map(row -> prorate(row.getBigDecimal("mylaj"), exportQtys.get(row.getLong("entryid")), row.getBigDecimal("qty")))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal invoiceAmount = QueryServiceHelper.query("sim_vatinvoice", "items.id as entryid, items.detail_amount as amount, items.num as qty",
				new QFilter("items.id", "in", invoiceQtys.keySet()).toArray()).stream()
				.map(row -> prorate(row.getBigDecimal("amount"), invoiceQtys.get(row.getLong("entryid")), row.getBigDecimal("qty")))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		// Checked before dividing, so a zero or negative FOB gives a business error rather than an
		// arithmetic one.
		if (fob.signum() <= 0) {
			throw new KDBizException(ResManager.loadKDString("美元离岸价为0，无法计算换汇成本。", "CktsScqyWriteOffCheckPlugin_0", "mpscmm-mscommon-writeoff"));
		}
		// Invoice amount per dollar to four places: 6800 ÷ 1000 = 6.8000.
		BigDecimal exchangeCost = invoiceAmount.divide(fob, 4, RoundingMode.HALF_UP);
		BigDecimal upper = getAssistParam("hhcbsx", ResManager.loadKDString("换汇成本上限", "CktsThreeBillWriteOffCheckPlugin_0", "mpscmm-mscommon-writeoff"));
		BigDecimal lower = getAssistParam("hhcbxx", ResManager.loadKDString("换汇成本下限", "CktsThreeBillWriteOffCheckPlugin_1", "mpscmm-mscommon-writeoff"));
		logger.info(String.format("logflag:exchange cost %s, range [%s, %s]", exchangeCost, lower, upper));
		// Both bounds are inclusive: with limits 6 and 8, a cost of exactly 8.0000 passes.
		if (exchangeCost.compareTo(lower) < 0 || exchangeCost.compareTo(upper) > 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("换汇成本%1$s超出限制[%2$s, %3$s]。", "CktsScqyWriteOffCheckPlugin_1",
					"mpscmm-mscommon-writeoff"), exchangeCost, lower, upper));
		}
		return true;
	}

	/**
	 * 行金额按记录的核销数量占行数量的比例计算
	 */
	private static BigDecimal prorate(BigDecimal amount, BigDecimal recordQty, BigDecimal rowQty) {
		// Ten decimal places keep the partial amounts precise before they are summed; a rowQty of
		// zero makes divide throw ArithmeticException.
		return amount.multiply(recordQty).divide(rowQty, 10, RoundingMode.HALF_UP);
	}

	private BigDecimal getAssistParam(String number, String name) {
		List<String> values = CktsThreeBillWriteOffCheckPlugin.queryAssistParams(number, name, new Date());
		if (values.isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString("请设置出口退税辅助参数：%s。", "CktsScqyWriteOffCheckPlugin_2",
					"mpscmm-mscommon-writeoff"), name));
		}
		// Takes the most recently effective value, since queryAssistParams orders by effectdate
		// descending; a non-numeric value makes the BigDecimal constructor throw
		// NumberFormatException.
		return new BigDecimal(values.get(0));
	}
}
