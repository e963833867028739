// Stand-in for the host platform: helpers of the formula editor form.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

	/** Appends the field to the expression, joined with a space. */
	public static void insertExpression(IFormView view, String treeKey, String expressionKey, String field) {
		Object expression = view.getModel().getValue(expressionKey);
		String text = expression == null || expression.toString().isEmpty() ? field : expression + " " + field;
		view.getModel().setValue(expressionKey, text);
	}
}
