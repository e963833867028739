/*
 * Matches outsourced return objects to requisition-out bill entries, one write-off group at a
 * time. preparePropKey asks for the purchase-in fields the loop reads: settle org, supplier,
 * material and book date. batchSetMatchFilter then queries matching requisition-out entries per
 * group. It either sets an id/entry-id filter on the group or marks the group as not matched for
 * REQ_BILL.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * <h3> 委外退料外部匹配插件 </h3>
 * 生产退料只与同一结算组织、同一供应商已审核的委外发料单匹配：发料行物料为退料物料、仍有未核销数量，
 * 业务日期不晚于组内最晚退料业务日期所在月末。
 */
public class PurOmReturnMatchPlugin implements IMatchPlugin {

	private static final Log logger = LogFactory.getLog(PurOmReturnMatchPlugin.class);

	/**
	 * Entity key used for the requisition-out query, the group filter and the not-match flag.
	 */
	private static final String REQ_BILL = "im_osmaterialreqoutbill";

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_OMRETURN);
	}

	@Override
	public Set<Long> getMachRuleIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_PUR_OMRETURN);
	}

	/**
	 * 退料核销对象（采购入库）上要读的字段：结算组织、供应商、物料、业务日期
	 */
	@Override
	public Map<String, Set<String>> preparePropKey() {
		Map<String, Set<String>> fieldMap = new HashMap<>(4);
		// The entry field is requested as billentry.entrysettleorg but read back below as
		// entrysettleorg. The same holds for billentry.material and material.
		fieldMap.put("im_purinbill", new HashSet<>(Arrays.asList("billentry.entrysettleorg", "supplier", "billentry.material", "bookdate")));
		return fieldMap;
	}

	@Override
	public void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> returnGroups) {
		// Each group gets its own query, so the cost grows with the number of groups.
		for (WriteOffGroupArgs returnGroup : returnGroups) {
			List<WriteOffObjectBase> returnObjs = returnGroup.getObjects();
			// An empty group is skipped without setting a filter or a not-match flag.
			if (returnObjs.isEmpty()) {
				continue;
			}
			// 结算组织、供应商取组内第一个退料对象的
			Object orgId = DynamicObjectUtil.getObjectPk(returnObjs.get(0).getValue("entrysettleorg"));
			Object supplierId = DynamicObjectUtil.getObjectPk(returnObjs.get(0).getValue("supplier"));
			Set<Object> matIds = new HashSet<>(16);
			// Tracks the latest book date across the group. For returns dated the 3rd and the 20th
			// of a month, maxBookDate ends as the 20th.
			Date maxBookDate = null;
			for (WriteOffObjectBase returnObj : returnObjs) {
				matIds.add(DynamicObjectUtil.getObjectPk(returnObj.getValue("material")));
				Date bookDate = (Date) returnObj.getValue("bookdate");
				// A null bookDate for any object after the first would fail on after(), so every
				// object is expected to carry a book date.
				if (maxBookDate == null || bookDate.after(maxBookDate)) {
					maxBookDate = bookDate;
				}
			}
			// Org and supplier are equality conditions. Materials come from the whole group, and
			// the upper date bound is whatever PurOmSupplierMatchPlugin.getThisMonthEndDay returns
			// for maxBookDate.
			QFilter reqBillQ = new QFilter("settleorg", "=", orgId);
			reqBillQ.and("supplier", "=", supplierId);
			reqBillQ.and("billstatus", "=", "C");
			reqBillQ.and("billentry.material", "in", matIds);
			reqBillQ.and("billentry.osunverifyqty", ">", 0);
			reqBillQ.and("bookdate", "<=", PurOmSupplierMatchPlugin.getThisMonthEndDay(maxBookDate));
			DataSet reqBillDs = QueryServiceHelper.queryDataSet(getClass().getName(), REQ_BILL,
					"id,billentry.id as entryid", reqBillQ.toArray(), null);
			Set<Long> reqBillIds = new HashSet<>(16);
			Set<Long> reqBillEntryIds = new HashSet<>(16);
			// One row per matching entry, so a bill id repeats for each of its entries. The sets
			// keep each id once.
			for (Row row : reqBillDs) {
				reqBillIds.add(row.getLong("id"));
				reqBillEntryIds.add(row.getLong("entryid"));
			}
			// No entry matched, so the group is flagged as not matched for REQ_BILL and gets no
			// filter.
			if (reqBillIds.isEmpty()) {
				returnGroup.setNotMatch(REQ_BILL);
				logger.info("PurOmReturnMatchPlugin:未获取到委外发料单,supplierid" + supplierId);
				continue;
			}
			// Both bill ids and entry ids are restricted, so the group only sees the exact entries
			// found above, not every entry of those bills.
			QFilter targetFilter = new QFilter("id", "in", reqBillIds);
			targetFilter.and("billentry.id", "in", reqBillEntryIds);
			returnGroup.setFilter(REQ_BILL, targetFilter);
		}
	}
}
