/*
 * Restricts which invoices can match export declarations in each write-off group.
 * getWriteOffTypeIds picks the write-off types this rule runs for. preparePropKey asks the engine
 * to load bizdate and org on export declaration objects. batchSetMatchFilter then reads those
 * loaded values and sets one filter per invoice bill alias on each group. Groups whose first
 * object is not an export declaration get no filter.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 出口退税核销匹配规则：出口报关单只与同一组织、开票日期不晚于出口日期的发票匹配
 * （组内取最晚的出口日期，组织取组内第一张报关单的组织）。
 */
public class MatchRulePlugin implements IMatchPlugin {

	private static final String EXPORT = "tdm_export_declaration";

	private static final List<String> INVOICES = Arrays.asList("sim_vatinvoice", "rim_inv_special", "rim_inv_electric");

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP, WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP,
				WriteOffTypeIdConst.HXLB_WMQY_LDPP, WriteOffTypeIdConst.HXLB_SCQY);
	}

	/**
	 * 核销对象上要读的字段：报关单的出口日期和组织
	 */
	@Override
	public Map<String, Set<String>> preparePropKey() {
		Map<String, Set<String>> fieldMap = new HashMap<>(4);
		fieldMap.put(EXPORT, new HashSet<>(Arrays.asList("bizdate", "org")));
		return fieldMap;
	}

	@Override
	public void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> writeOffGroups) {
		for (WriteOffGroupArgs group : writeOffGroups) {
			List<WriteOffObjectBase> objects = group.getObjects();
			// Only the first object's entity is checked. An empty group is skipped here because
			// get(0) below would fail on it.
			if (objects.isEmpty() || !EXPORT.equals(objects.get(0).getWFBillEntityName())) {
				continue;
			}
			Date exportDate = null;
			for (WriteOffObjectBase object : objects) {
				Date bizDate = (Date) object.getValue("bizdate");
				// Keeps the latest date. For example, declarations dated 3 May and 10 May give 10
				// May, so an invoice dated 8 May still passes. A null bizdate on any object after
				// the first throws a NullPointerException in after().
				if (exportDate == null || bizDate.after(exportDate)) {
					exportDate = bizDate;
				}
			}
			Object orgId = DynamicObjectUtil.getObjectPk(objects.get(0).getValue("org"));
			// Bill entries come from the first object's write-off type. Only entries whose bill
			// type number is in INVOICES receive a filter.
			for (DynamicObject billEntry : objects.get(0).getWfTypeEntity().getDynamicObjectCollection("writeoffbillentry")) {
				String billType = billEntry.getDynamicObject("writeoffbilltype").getString("number");
				if (INVOICES.contains(billType)) {
					DynamicObject alias = billEntry.getDynamicObject("wfbillalias");
					QFilter filter = new QFilter("org", "=", orgId).and("invoicedate", "<=", exportDate);
					// The filter is keyed by the entry's falias when an alias is set, otherwise by
					// the bill type number.
					group.setFilter(alias == null ? billType : alias.getString("falias"), filter);
				}
			}
		}
	}
}
