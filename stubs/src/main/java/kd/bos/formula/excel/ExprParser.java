// Stand-in for the host platform: parses formula text for the formula engine.
package kd.bos.formula.excel;

public class ExprParser {

	/** The parsed formula; text that is not a formula fails here (kd.bos.stub.algo.Expr's grammar). */
	public static Expr parse(String text) {
		kd.bos.stub.algo.Expr.parse(text);
		return new Expr(text);
	}
}
