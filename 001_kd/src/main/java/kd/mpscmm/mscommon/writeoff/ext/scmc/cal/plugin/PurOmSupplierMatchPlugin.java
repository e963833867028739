/*
 * Narrows the target documents for outsourced purchase receipt write-off to outsourcing material
 * requisition bills (im_osmaterialreqoutbill) that have the same settlement org and supplier. For
 * each group it gathers the order and order-entry ids from the group's objects and looks up the
 * sub-material ids of those order entries. It then finds audited requisition bills whose material
 * is among those ids, whose unverified quantity is above zero and whose book date falls in a day
 * window ending at the month end of the group's earliest book date. Groups with no materials or no
 * bills are marked not matched. Every other group gets an id filter on those bills.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * <h3> 委外供应商外部匹配插件 </h3>
 */
public class PurOmSupplierMatchPlugin implements IMatchPlugin {

	private static final Log logger = LogFactory.getLog(PurOmSupplierMatchPlugin.class);
	
	@Override
	public Set<Long> getWriteOffTypeIds() {
		// Restricts the plugin to the outsourced purchase-in write-off type.
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN);
	}

	@Override
	public Set<Long> getMachRuleIds() {
		// Restricts the plugin to the outsourced supplier match rule.
		return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_PUR_OMSUPPLILER);
	}

	/**
	 * 委外入库核销对象上要读的字段：结算组织、供应商、委外订单及其明细、业务日期
	 */
	@Override
	public Map<String, Set<String>> preparePropKey() {
		// batchSetMatchFilter reads these values as entrysettleorg, supplier, mainbillid,
		// mainbillentryid and bookdate, without the billentry prefix.
		Map<String, Set<String>> fieldMap = new HashMap<>(4);
		fieldMap.put("im_purinbill", new HashSet<>(Arrays.asList("billentry.entrysettleorg", "supplier", "billentry.mainbillid",
				"billentry.mainbillentryid", "bookdate")));
		return fieldMap;
	}

	@Override
	public void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> mainWfGroups) {
		for (WriteOffGroupArgs mainWfGroup : mainWfGroups) {
			List<WriteOffObjectBase> wfObjBases = mainWfGroup.getObjects();
			// A group with no objects gets neither a filter nor a not-match mark.
			if (wfObjBases.isEmpty())
				continue;

			Date minBookDate = getMinBookDate(wfObjBases);
			
			// Org and supplier come from the first object only, so every object in a group is
			// taken to share them.
			DynamicObject topWfObj = wfObjBases.get(0).getWriteOffObject();
			// 结算组织
			Long orgId = topWfObj.getLong("entrysettleorg");
			// 供应商
			Long supplierId = topWfObj.getLong("supplier");
			
			// 委外订单
			Set<Long> orderIds = new HashSet<>(16);
			// 委外订单明细
			Set<Long> orderEntryIds = new HashSet<>(16);

			for (WriteOffObjectBase wfObjBase : wfObjBases) {
				DynamicObject wfObj = wfObjBase.getWriteOffObject();

				orderIds.add((Long) wfObj.get("mainbillid"));
				orderEntryIds.add((Long) wfObj.get("mainbillentryid"));
			}

			// Both id conditions apply together, so only the receipts' own order entries supply
			// materials, not every entry of each order.
			QFilter orderBillQ = new QFilter("id", "in", orderIds);
			orderBillQ.and("billentry.id", "in", orderEntryIds);
			DataSet orderDs = QueryServiceHelper.queryDataSet(getClass().getName(), "sctm_scpo",
					"billentry.billentry_sub.submaterial as matid,org", orderBillQ.toArray(), null);
			
			Set<Long> matIDs = new HashSet<>(16);
			for (Row row : orderDs) {
				matIDs.add(row.getLong("matid"));				
			}	
			
			// The not-match mark is set on the requisition bill entity, the same entity that later
			// receives the filter.
			if (matIDs.isEmpty()) {
				mainWfGroup.setNotMatch("im_osmaterialreqoutbill");
				logger.info("PurOmSupplierMatchPlugin:未获取到订单信息,supplierid" + supplierId);
				continue;
			}

			QFilter reqBillQ = new QFilter("settleorg", "=", orgId);
			reqBillQ.and("supplier", "=", supplierId);
			// 已审核
			reqBillQ.and("billstatus", "=", 'C');
			// 领料单物料在订单物料中
			reqBillQ.and("billentry.materialmasterid", "in", matIDs);			
			// 未核销数量大于0
			reqBillQ.and("billentry.osunverifyqty", ">", BigDecimal.ZERO);
			// 匹配业务时间指定天数之内的领料单（业务日期不晚于核销对象业务月末）
			Calendar bookDateRangeCalendar = Calendar.getInstance();
			// 业务月末时间
			bookDateRangeCalendar.setTime(minBookDate);

			// 默认为365天，从系统参数取
			int dateRange = 365;
			// The window length is read again for each group from the im_invdbparam row with key
			// supwfdayrange and org 0. A missing row or an empty value keeps 365 days, while a
			// non-numeric value makes Integer.parseInt throw NumberFormatException.
			QFilter qFilter = new QFilter("key", "=", "supwfdayrange");
			qFilter.and("org", "=", 0L);
			final DynamicObject paramObj = QueryServiceHelper.queryOne("im_invdbparam","value",qFilter.toArray());
			if (paramObj != null) {
				final String paramValue = paramObj.getString("value");
				if(!StringUtils.isEmpty(paramValue)) {
					dateRange = Integer.parseInt(paramValue);
				}
			}
			// 业务月末时间减去指定天数
			bookDateRangeCalendar.add(Calendar.DAY_OF_YEAR, -dateRange);
			// 业务时间指定天数之内的
			reqBillQ.and("bookdate", ">", bookDateRangeCalendar.getTime());
			// 领料单业务日期不晚于核销对象业务月末
			reqBillQ.and("bookdate", "<=", minBookDate);
			
			// With the default of 365, the lower bound is the month end minus 365 days at the same
			// clock time. Because that bound is exclusive and the upper bound inclusive, the
			// window covers exactly 365 days ending at the month end.
			DataSet reqBillDs = QueryServiceHelper.queryDataSet(getClass().getName(), "im_osmaterialreqoutbill",
					"id,billentry.id as entryid,billentry.material as matid", reqBillQ.toArray(), null);
			Set<Long> reqBillIds = new HashSet<>(16);
			Set<Long> reqBillEntryIds = new HashSet<>(16);

			// Each row is one requisition entry, and both bill ids and entry ids are kept so the
			// filter below selects only the matching entries rather than whole bills.
			for (Row row : reqBillDs) {
				reqBillIds.add(row.getLong("id"));
				reqBillEntryIds.add(row.getLong("entryid"));
			}
			
			if (reqBillIds.isEmpty()) {
				mainWfGroup.setNotMatch("im_osmaterialreqoutbill");
				logger.info("PurOmSupplierMatchPlugin:未获取到领料单,supplierid" + supplierId);
				continue;
			}

			QFilter targetFilter = new QFilter("id", "in", reqBillIds);
			targetFilter.and("billentry.id", "in", reqBillEntryIds);
			mainWfGroup.setFilter("im_osmaterialreqoutbill", targetFilter);
		}

	}

	/**
	 * 获取往来批量对象中的最小业务日期所在月的月末时间
	 * @param wfObjBases
	 * @return
	 */
	private Date getMinBookDate(List<WriteOffObjectBase> wfObjBases) {
		// An empty list leaves the minimum null, and it then falls back to the current time.
		Date minBookDate = null;
		for (WriteOffObjectBase wfObjBase : wfObjBases) {
			DynamicObject writeOffObject = wfObjBase.getWriteOffObject();
			Date bookDate = writeOffObject.getDate("bookdate");
			if (minBookDate == null || bookDate.before(minBookDate)) {
				minBookDate = bookDate;
			}
		}
		// 如果为null，取当前日期
		minBookDate = minBookDate == null ? TimeServiceHelper.now() : minBookDate;

		// 取业务月末时间
		return getThisMonthEndDay(minBookDate);
	}

	/**
	 * 获取所在月最后一天的23:59:59
	 * @param date
	 * @return
	 */
	public static Date getThisMonthEndDay(Date date) {
		
		// Works in the default time zone. The day moves to the month's actual last day, so a
		// February date in a leap year gives the 29th, and then the time is set to 23:59:59.
		// Milliseconds are not reset and keep the input's value.
		Calendar calendar = Calendar.getInstance();  
		calendar.setTime(date);  
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));  
		calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),23,59,59); 

		return calendar.getTime();  


	}
}
