// Stand-in for the host platform: a small working replacement for the receivables application's service that undoes
// the match of sales orders to opening advance receipts, called by name through DispatchServiceHelper ("fi", "ar",
// "SalOrderUnMatchArReceiveService").
package kd.bos.stub.service.fi.ar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SalOrderUnMatchArReceiveService {

	/**
	 * One call with the JSON parameter {operate, uniqueId, details: [{billId, billEntryId}]}, the receipt rows that a
	 * match linked. "unmatchvalidate" checks that each row exists, is matched and has nothing settled against the
	 * order; "unmatch" checks the same, then gives a row split off by the match back to the row it came from, or
	 * clears the link of a whole matched row. The reply is {code, errorInfo}.
	 */
	public String execute(String param) {
		JSONObject request = JSON.parseObject(param);
		String operate = request.getString("operate");
		JSONArray details = request.getJSONArray("details") == null ? new JSONArray() : request.getJSONArray("details");
		Map<Long, DynamicObject> bills = new LinkedHashMap<>();
		List<String> errors = new ArrayList<>();
		for (int i = 0; i < details.size(); i++) {
			JSONObject detail = details.getJSONObject(i);
			DynamicObject bill = bills.computeIfAbsent(detail.getLong("billId"), AdvanceReceipts::bill);
			DynamicObject row = AdvanceReceipts.row(bill, detail.getLong("billEntryId"));
			if (row == null) {
				errors.add("No advance receipt row " + detail.getLong("billEntryId") + " in bill " + detail.getLong("billId") + ".");
			} else if (row.getLong("corebillid") == 0L) {
				errors.add("Advance receipt " + bill.getString("billno") + " row " + row.getInt("seq") + " is not matched to an order.");
			} else if (row.getBigDecimal("settledamount") != null && row.getBigDecimal("settledamount").signum() != 0) {
				errors.add("Advance receipt " + bill.getString("billno") + " row " + row.getInt("seq") + " has "
						+ AdvanceReceipts.plain(row.getBigDecimal("settledamount")) + " settled against order " + row.getString("corebillno") + "; it cannot be unmatched.");
			}
		}
		if (!"unmatchvalidate".equals(operate) && !"unmatch".equals(operate)) {
			errors.add("Unknown operation " + operate);
		}
		if (!errors.isEmpty() || "unmatchvalidate".equals(operate)) {
			return AdvanceReceipts.response(errors, new ArrayList<>());
		}
		for (int i = 0; i < details.size(); i++) {
			JSONObject detail = details.getJSONObject(i);
			DynamicObject bill = bills.get(detail.getLong("billId"));
			DynamicObject row = AdvanceReceipts.row(bill, detail.getLong("billEntryId"));
			DynamicObject source = AdvanceReceipts.row(bill, row.getLong("srcentryid"));
			if (source != null) {
				source.set("amount", source.getBigDecimal("amount").add(row.getBigDecimal("amount")));
				DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
				rows.remove(row);
			} else {
				row.set("corebillentity", null);
				row.set("corebillid", 0L);
				row.set("corebillentryid", 0L);
				row.set("corebillno", null);
				row.set("corebillentryseq", 0L);
			}
		}
		SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
		return AdvanceReceipts.response(errors, new ArrayList<>());
	}
}
