// Stand-in for the host platform: a function that expressions may call, as the function library holds it.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.stub.algo.Expr;

public class BOSUDFunction {
	private final String name;

	BOSUDFunction(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** An instance of this function for one evaluation in the given context. */
	public BOSUDFunction getInstance(ExpressionContext context) {
		return new BOSUDFunction(name);
	}

	/** The function's value for the arguments, as kd.bos.stub.algo.Expr computes it. */
	public Object call(Object... args) {
		List<String> params = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			params.add("p" + i);
		}
		return Expr.parse(name + "(" + String.join(", ", params) + ")").eval(p -> args[Integer.parseInt(p.substring(1))]);
	}
}
