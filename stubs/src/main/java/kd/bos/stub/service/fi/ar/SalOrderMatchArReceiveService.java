// Stand-in for the host platform: a small working replacement for the receivables application's service that
// matches sales orders to opening advance receipts, called by name through DispatchServiceHelper ("fi", "ar",
// "SalOrderMatchArReceiveService").
package kd.bos.stub.service.fi.ar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

public class SalOrderMatchArReceiveService {

	/**
	 * One call with the JSON parameter {operate, uniqueId, details: [{sourceBillType, sourceBillId,
	 * sourceBillEntryId, sourceBillNo, sourceBillEntrySeq, billId, billEntryId, matchAmt}]}. "matchvalidate"
	 * checks that each receipt row exists, is not matched yet and covers the amounts matched from it; "match" checks
	 * the same, then links each receipt row to its order row: the whole row when the amount is all of it, else a new
	 * row split off with the amount. The reply is {code, errorInfo, data: [{oldBillId, oldBillEntryId, sourceBillId,
	 * sourceBillEntryId, newBillEntryId}]}.
	 */
	public String execute(String param) {
		JSONObject request = JSON.parseObject(param);
		String operate = request.getString("operate");
		JSONArray details = request.getJSONArray("details") == null ? new JSONArray() : request.getJSONArray("details");
		Map<Long, DynamicObject> bills = new LinkedHashMap<>();
		List<String> errors = validate(details, bills);
		if (!"matchvalidate".equals(operate) && !"match".equals(operate)) {
			errors.add("Unknown operation " + operate);
		}
		List<JSONObject> data = new ArrayList<>();
		if (!errors.isEmpty() || "matchvalidate".equals(operate)) {
			return AdvanceReceipts.response(errors, data);
		}
		for (int i = 0; i < details.size(); i++) {
			JSONObject detail = details.getJSONObject(i);
			DynamicObject bill = bills.get(detail.getLong("billId"));
			DynamicObject row = AdvanceReceipts.row(bill, detail.getLong("billEntryId"));
			BigDecimal amount = detail.getBigDecimal("matchAmt");
			DynamicObject matched = row;
			if (row.getBigDecimal("amount").compareTo(amount) != 0) {
				row.set("amount", row.getBigDecimal("amount").subtract(amount));
				matched = bill.getDynamicObjectCollection("entry").addNew();
				matched.set("id", Store.get().genLongId());
				matched.set("amount", amount);
				matched.set("srcentryid", row.getPkValue());
			}
			matched.set("corebillentity", detail.getString("sourceBillType"));
			matched.set("corebillid", detail.getLong("sourceBillId"));
			matched.set("corebillentryid", detail.getLong("sourceBillEntryId"));
			matched.set("corebillno", detail.getString("sourceBillNo"));
			matched.set("corebillentryseq", detail.getLong("sourceBillEntrySeq"));
			JSONObject result = new JSONObject(true);
			result.put("oldBillId", bill.getPkValue());
			result.put("oldBillEntryId", row.getPkValue());
			result.put("sourceBillId", detail.getLong("sourceBillId"));
			result.put("sourceBillEntryId", detail.getLong("sourceBillEntryId"));
			result.put("newBillEntryId", matched.getPkValue());
			data.add(result);
		}
		SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
		return AdvanceReceipts.response(errors, data);
	}

	private List<String> validate(JSONArray details, Map<Long, DynamicObject> bills) {
		List<String> errors = new ArrayList<>();
		Map<Object, BigDecimal> asked = new HashMap<>();
		for (int i = 0; i < details.size(); i++) {
			JSONObject detail = details.getJSONObject(i);
			DynamicObject bill = bills.computeIfAbsent(detail.getLong("billId"), AdvanceReceipts::bill);
			DynamicObject row = AdvanceReceipts.row(bill, detail.getLong("billEntryId"));
			BigDecimal amount = detail.getBigDecimal("matchAmt");
			if (row == null) {
				errors.add("No advance receipt row " + detail.getLong("billEntryId") + " in bill " + detail.getLong("billId") + ".");
			} else if (row.getLong("corebillid") != 0L) {
				errors.add("Advance receipt " + bill.getString("billno") + " row " + row.getInt("seq") + " is already matched to order "
						+ row.getString("corebillno") + ".");
			} else if (amount == null || amount.signum() <= 0) {
				errors.add("Order " + detail.getString("sourceBillNo") + " matches no amount from advance receipt " + bill.getString("billno") + ".");
			} else if (asked.merge(row.getPkValue(), amount, BigDecimal::add).compareTo(row.getBigDecimal("amount")) > 0) {
				errors.add("Advance receipt " + bill.getString("billno") + " row " + row.getInt("seq") + " has "
						+ AdvanceReceipts.plain(row.getBigDecimal("amount")) + ", less than the " + AdvanceReceipts.plain(asked.get(row.getPkValue()))
						+ " matched from it.");
			}
		}
		return errors;
	}
}
