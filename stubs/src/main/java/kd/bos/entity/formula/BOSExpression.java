// Stand-in for the host platform: an expression over an entity's fields, with the variables and functions it uses.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;

public class BOSExpression {
	private final String expression;

	public BOSExpression(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}

	/** The field keys the expression reads (a new set on each call); null where it reads none. */
	public Set<String> getVars() {
		List<String> vars = isBlank() ? List.of() : kd.bos.stub.algo.Expr.fieldNames(expression);
		return vars.isEmpty() ? null : new LinkedHashSet<>(vars);
	}

	/** The functions the expression calls, as written (a new set on each call); empty where it calls none. */
	public Set<String> getFuncs() {
		return new LinkedHashSet<>(isBlank() ? List.of() : kd.bos.stub.algo.Expr.functionNames(expression));
	}

	/** The expression parsed for the formula engine. */
	public Expr getExpr() {
		return ExprParser.parse(expression);
	}

	private boolean isBlank() {
		return expression == null || expression.isBlank();
	}

	@Override
	public String toString() {
		return expression;
	}
}
