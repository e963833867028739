// Stand-in for the host platform: the formula editor form: its expression field "fexpression" starts from the "formula" parameter
// (a conversion condition's JSON or the expression),
// and "fexpressiondesc" shows the expression as tranExpression describes it; a plug-in that listens to node
// clicks gets those of the field tree "tv_fields".
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormulaEdit extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		if (this instanceof TreeNodeClickListener) {
			this.<TreeView>getControl("tv_fields").addTreeNodeClickListener((TreeNodeClickListener) this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String formula = getView().getFormShowParameter().getCustomParam("formula");
		// The parameter is a conversion condition's JSON, or the expression itself.
		if (formula != null && formula.trim().startsWith("{")) {
			formula = SerializationUtils.fromJsonString(formula, CRCondition.class).getExpression();
		}
		getModel().setValue("fexpression", formula);
		getModel().setValue("fexpressiondesc", tranExpression(formula));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if ("fexpression".equals(e.getProperty().getName())) {
			getModel().setValue("fexpressiondesc", tranExpression((String) e.getChangeSet()[0].getNewValue()));
		}
	}

	/** The expression as shown to the user; as it is, unless a plug-in describes it. */
	protected String tranExpression(String expression) {
		return expression;
	}
}
