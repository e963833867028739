// Stand-in for the host platform: a formula of a conversion rule (an expression over the source fields); a plain bean for JSON.
package kd.bos.entity.botp;

public class CRFormula {
	private String expression;
	private String exprDesc;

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
}
