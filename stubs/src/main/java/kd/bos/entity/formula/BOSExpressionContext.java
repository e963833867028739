// Stand-in for the host platform: the expression context of a data model: variables are the model's field values.
package kd.bos.entity.formula;

public class BOSExpressionContext implements ExpressionContext {
	private final RowDataModel dataModel;

	/** dataModel may be null: the context then has no values. */
	public BOSExpressionContext(RowDataModel dataModel) {
		this.dataModel = dataModel;
	}

	public Boolean tryGetValue(String name, OutValue<Object> outValue) {
		Object value = dataModel == null ? null : dataModel.getValue(name);
		if (value == null) {
			return false;
		}
		outValue.set(value);
		return true;
	}
}
