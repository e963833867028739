// Stand-in for the host platform: a parsed formula of the formula engine.
package kd.bos.formula.excel;

public class Expr {
	private final String text;

	Expr(String text) {
		this.text = text;
	}

	/** The formula as written. */
	@Override
	public String toString() {
		return text;
	}
}
