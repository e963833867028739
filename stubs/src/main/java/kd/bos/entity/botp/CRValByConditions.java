// Stand-in for the host platform: a value-by-condition rule: branches tried in order; a plain bean for JSON.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

/** JSON shape: {"items": [{"condition": {CRCondition}, "formula": {"expression", "exprDesc"}}]}. */
public class CRValByConditions {
	private List<CRValByCondition> items = new ArrayList<>();

	public List<CRValByCondition> getItems() {
		return items;
	}

	public void setItems(List<CRValByCondition> items) {
		this.items = items;
	}

	/** The branches in order as "condition: formula", joined with "; "; a branch without a condition shows only its formula. */
	public String getDescription() {
		List<String> parts = new ArrayList<>();
		for (CRValByCondition item : items == null ? new ArrayList<CRValByCondition>() : items) {
			CRCondition c = item.getCondition();
			CRFormula f = item.getFormula();
			String when = c == null ? null : c.getExprDesc() != null ? c.getExprDesc() : c.getExpression();
			String value = f == null ? "" : f.getExprDesc() != null ? f.getExprDesc() : f.getExpression();
			parts.add(when == null || when.isEmpty() ? value : when + ": " + value);
		}
		return String.join("; ", parts);
	}
}
