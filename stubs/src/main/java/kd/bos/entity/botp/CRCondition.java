// Stand-in for the host platform: a condition or formula of a conversion rule as its editor saves it; a plain bean for JSON.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

/**
 * JSON shape: {"expression": "billentry.qty * 2", "exprDesc": "明细.数量 * 2", "localeExprTran": text,
 * "description": text, "filterCondition": {"filterRow": [...]}}.
 */
public class CRCondition {
	private String expression;
	private String exprDesc;
	private LocaleString localeExprTran;
	private LocaleString description;
	private FilterCondition filterCondition;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/** The expression with the fields' display names. */
	public String getExprDesc() {
		return exprDesc;
	}

	public void setExprDesc(String exprDesc) {
		this.exprDesc = exprDesc;
	}

	/** The expression in the user's language; where none is kept, the expression with display names. */
	public LocaleString getLocaleExprTran() {
		return localeExprTran != null ? localeExprTran : new LocaleString(exprDesc);
	}

	public void setLocaleExprTran(LocaleString localeExprTran) {
		this.localeExprTran = localeExprTran;
	}

	public LocaleString getDescription() {
		return description;
	}

	public void setDescription(LocaleString description) {
		this.description = description;
	}

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}
}
