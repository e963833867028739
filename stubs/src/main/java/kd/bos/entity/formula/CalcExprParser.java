// Stand-in for the host platform: evaluates an expression (kd.bos.stub.algo.Expr's grammar) with variables from a context or a data model.
package kd.bos.entity.formula;

import kd.bos.entity.function.FunctionManage;
import kd.bos.stub.algo.Expr;

/** The functions an expression may call are those of kd.bos.stub.algo.Expr, which FunctionManage lists; funcLib adds none. */
public class CalcExprParser {

	/** The value of the expression; a variable the context has no value for is null. */
	public static Object getExpressionValue(String expression, ExpressionContext context, FunctionManage funcLib) {
		return Expr.parse(expression).eval(name -> {
			OutValue<Object> out = new OutValue<>();
			return Boolean.TRUE.equals(context.tryGetValue(name, out)) ? out.get() : null;
		});
	}

	public static Object getExpressionValue(BOSExpression expression, ExpressionContext context, FunctionManage funcLib) {
		return getExpressionValue(expression.getExpression(), context, funcLib);
	}

	/** The value of the parameter's expression, each variable read by the data model on the active row. */
	public static Object getExpressionValue(ExpressionParameter parameter) {
		RowDataModel model = parameter.getDataModel();
		model.setRowContext(parameter.getActiveRow());
		return Expr.parse(parameter.getExpression()).eval(model::getValue);
	}
}
