// Stand-in for the host platform: bill numbers from the code rules (bos_coderule rows: the entity they number,
// a prefix and the serial's length). Each call takes the next serials of the entity's enabled rule and keeps the
// last one on the rule row; an entity without an enabled rule gets no numbers.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

	public static synchronized String[] getBatchNumber(String entity, DynamicObject bill, String orgId, int count) {
		DynamicObject[] rules = BusinessDataServiceHelper.load("bos_coderule", "id,prefix,length,lastserial",
				new QFilter("bizobject", "=", entity).and("enable", "=", true).toArray());
		if (rules.length == 0) {
			return new String[0];
		}
		DynamicObject rule = rules[0];
		long serial = rule.getLong("lastserial");
		String[] numbers = new String[count];
		for (int i = 0; i < count; i++) {
			String text = String.valueOf(++serial);
			int length = rule.getInt("length");
			numbers[i] = (rule.getString("prefix") == null ? "" : rule.getString("prefix")) + "0".repeat(Math.max(0, length - text.length())) + text;
		}
		rule.set("lastserial", serial);
		SaveServiceHelper.save(new DynamicObject[] { rule });
		return numbers;
	}
}
