/*
 * Opens the write-off configuration forms through the stub launcher and checks which fields end up
 * hidden for new, saved and copied bills. It also replays tree clicks in the formula editor and
 * checks the expression it builds and its readable form.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.FormView;
import kd.bos.stub.Launcher;

/**
 * The write-off configuration forms: hidden fields of the type and write-back rule bills, and the formula editor.
 */
class WfConfigFormPluginTest {

	private static FormView open(String form) {
		// The form's printed output goes to a null stream and is discarded.
		return Launcher.runForm(JSON.parseObject(form), new PrintStream(OutputStream.nullOutputStream()));
	}

	@Test
	void typeAndRuleFormsShowOnlyTheFieldsTheirRowsUse() {
		Launcher.load(JSON.parseObject("{'msmod_writeofftype': [{'id': 211, 'writeoffbillentry': [{'isautogenerate': true, 'wffieldsubentry': [{'valuemethod': 'A'}]}]},"
				+ "{'id': 212, 'writeoffbillentry': [{'wffieldsubentry': [{'valuemethod': 'C'}]}]}],"
				+ "'msmod_rewriterule': [{'id': 811, 'rewritebillentity': [{'rewtformulentity': [{'selectval': '0'}]}]},"
				+ "{'id': 812, 'rewritebillentity': [{'rewtformulentity': [{'selectval': '0'}, {'selectval': '1'}]}]}]}"));

		// A new type with no rows hides all four fields.
		assertEquals(Map.of("isautogenerate", false, "isinvolved", false, "advconap1", false, "wffieldplugin", false),
				open("{'entity': 'msmod_writeofftype'}").state().get("visible"));
		// Saved type 211 hides only wffieldplugin.
		assertEquals(Map.of("wffieldplugin", false), open("{'entity': 'msmod_writeofftype', 'id': 211}").state().get("visible"));
		// A copy of type 212 shows wffieldplugin but hides the other three fields.
		assertEquals(Map.of("isautogenerate", false, "isinvolved", false, "advconap1", false), open("{'entity': 'msmod_writeofftype', 'copy': 212}").state().get("visible"));
		assertEquals(Map.of("calformula", false), open("{'entity': 'msmod_rewriterule', 'id': 811}").state().get("visible"));
		// With a selectval 1 row present, nothing is hidden on the rule form.
		assertEquals(Map.of(), open("{'entity': 'msmod_rewriterule', 'id': 812}").state().get("visible"));
	}

	@Test
	void formulaEditorInsertsClickedFieldsAndShowsTheirNames() {
		// Clicks on the group nodes billentry and billhead add nothing. Each leaf click appends
		// that leaf's id to the starting formula.
		FormView view = open("{'entity': 'botp_formula', 'plugins': ['kd.mpscmm.mscommon.writeoff.form.base.FormulaEditPlugin'],"
				+ "'params': {'entitynumber': 'im_saloutbill', 'formula': 'billentry.qty * 2', 'treenodes': '{\"id\":\"im_saloutbill\",\"text\":\"Sales\",\"children\":["
				+ "{\"id\":\"billhead\",\"text\":\"Header\",\"children\":[{\"id\":\"billno\",\"text\":\"Bill no\"}]},"
				+ "{\"id\":\"billentry\",\"text\":\"Goods\",\"children\":[{\"id\":\"billentry.qty\",\"text\":\"Quantity\"},{\"id\":\"billentry.amount\",\"text\":\"Amount\"}]}]}'},"
				+ "'events': [{'treeNodeClick': 'tv_fields', 'node': 'billentry'}, {'treeNodeClick': 'tv_fields', 'node': 'billhead'},"
				+ "{'treeNodeClick': 'tv_fields', 'node': 'billentry.amount'}, {'treeNodeClick': 'tv_fields', 'node': 'billno'}]}");

		assertEquals("billentry.qty * 2 billentry.amount billno", view.getModel().getValue("fexpression"));
		// The description replaces each field id with its group text and node text joined by a
		// dot. The header's field keeps only its own text.
		assertEquals("Goods.Quantity * 2 Goods.Amount Bill no", view.getModel().getValue("fexpressiondesc"));
	}
}
