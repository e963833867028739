// Stand-in for the host platform: what an expression is evaluated with: the expression, a row data model, its active row and the functions.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

public class ExpressionParameter {
	private final String expression;
	private final RowDataModel dataModel;
	private FunctionManage funcLib;
	private DynamicObject activeRow;

	public ExpressionParameter(String expression, RowDataModel dataModel) {
		this.expression = expression;
		this.dataModel = dataModel;
	}

	public String getExpression() {
		return expression;
	}

	public RowDataModel getDataModel() {
		return dataModel;
	}

	/** The functions the expression may call (see CalcExprParser). */
	public void setFcunLib(FunctionManage funcLib) {
		this.funcLib = funcLib;
	}

	public DynamicObject getActiveRow() {
		return activeRow;
	}

	/** The row the data model reads the variables from. */
	public void setActiveRow(DynamicObject activeRow) {
		this.activeRow = activeRow;
	}
}
