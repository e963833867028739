// Stand-in for the host platform: the data of the receivables application's replacement match services: opening
// advance receipts (ar_prerecbill), whose rows are received amounts that matching links to sales order rows.
package kd.bos.stub.service.fi.ar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

final class AdvanceReceipts {
	static final String ENTITY = "ar_prerecbill";

	private AdvanceReceipts() {
	}

	static DynamicObject bill(Long billId) {
		return billId == null ? null : BusinessDataServiceHelper.loadSingle(billId, ENTITY);
	}

	static DynamicObject row(DynamicObject bill, Long entryId) {
		if (bill == null || entryId == null) {
			return null;
		}
		for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
			if (entryId.equals(row.getPkValue())) {
				return row;
			}
		}
		return null;
	}

	static String plain(BigDecimal amount) {
		return amount.stripTrailingZeros().toPlainString();
	}

	/** A reply: code "0" when there are no errors, else "1" with the errors one per line. */
	static String response(List<String> errors, List<JSONObject> data) {
		JSONObject response = new JSONObject(true);
		response.put("code", errors.isEmpty() ? "0" : "1");
		response.put("errorInfo", errors.isEmpty() ? null : String.join("\r\n", errors));
		response.put("data", errors.isEmpty() ? data : new ArrayList<>());
		return response.toJSONString();
	}
}
