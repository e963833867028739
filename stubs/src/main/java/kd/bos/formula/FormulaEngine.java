// Stand-in for the host platform: the formula engine: the variables of a formula, and its value for given variables.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.stub.algo.Conv;
import kd.bos.stub.algo.Expr;

public class FormulaEngine {

	/** The variables (field keys such as "qty", "billentry.qty") a formula reads, each once, in order of first use. */
	public static String[] extractVariables(String formula) {
		return Expr.fieldNames(formula).toArray(new String[0]);
	}

	/**
	 * The value of the formula (kd.bos.stub.algo.Expr's grammar and functions) with the variables taken from params;
	 * a variable not in params is null. A number comes back as a BigDecimal.
	 */
	public static Object execExcelFormula(String formula, Map<String, Object> params) {
		Object value = Expr.parse(formula).eval(params::get);
		return value instanceof Number && !(value instanceof BigDecimal) ? Conv.toBigDecimal(value) : value;
	}

	public static Object execExcelFormula(kd.bos.formula.excel.Expr formula, Map<String, Object> params) {
		return execExcelFormula(formula.toString(), params);
	}
}
