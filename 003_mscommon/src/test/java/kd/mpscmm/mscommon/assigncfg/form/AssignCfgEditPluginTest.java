/*
 * Drives the msmod_assigncfg bill editor through the stub Launcher: a form is opened from JSON
 * with a list of events, and the tests check model values, the view log and the forms the view
 * showed. A fixture loaded once supplies two configs: 401 with source and target entities, a
 * filter, a trigger key and match and assign rows, and 402 with a key that has an unknown segment.
 */
package kd.mpscmm.mscommon.assigncfg.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.assigncfg.common.helper.FieldLangFormTranslator;

/**
 * The assign-config bill editor, opened and driven as a user does.
 */
class AssignCfgEditPluginTest {

	@BeforeAll
	static void data() {
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'im_saloutbill', 'number': 'im_saloutbill'}, {'id': 'ar_finarbill', 'number': 'ar_finarbill'},"
				+ "  {'id': 'bd_material', 'number': 'bd_material'}],"
				+ "'msmod_matchgroup': [{'id': 501, 'number': 'G1', 'dataobj': 'bd_material', 'groupobj': 'bd_material'}],"
				+ "'msmod_assigncfg': [{'id': 401, 'number': 'AC01', 'srcentity': 'im_saloutbill', 'tgtentity': 'ar_finarbill', 'triggertype': 'A', 'tgttriggeractionkey': 'billno',"
				+ "  'srcfilterjson_tag': '{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billentry.qty\",\"compareType\":\">\",\"value\":5}]}}',"
				+ "  'matchentry': [{'matchtype': 'A', 'srcmatchfieldkey': 'billentry'}, {'matchtype': 'B', 'matchgroup': 501, 'srcmatchfieldkey': 'billentry.material', 'srcmatchfield': 'x'}],"
				+ "  'assignentry': [{'tgtassignfieldkey': 'recamount', 'srcassignfieldkey': 'billentry.amount'}]},"
				+ " {'id': 402, 'number': 'AC02', 'srcentity': 'im_saloutbill', 'matchentry': [{'srcmatchfieldkey': 'billentry.material.nosuch'}],"
				+ "  'assignentry': [{'srcassignfieldkey': 'billentry.amount'}]}]}"));
	}

	private static FormView open(String form, String... events) {
		// Events are joined into the form's "events" array, and output written to the PrintStream
		// is discarded.
		return Launcher.runForm(JSON.parseObject("{'entity': 'msmod_assigncfg', " + form + ", 'events': [" + String.join(",", events) + "]}"),
				new PrintStream(OutputStream.nullOutputStream()));
	}

	private static FormShowParameter lastShown(FormView view) {
		// The most recently shown form is the picker that the last click or operation opened.
		return view.getShownForms().get(view.getShownForms().size() - 1);
	}

	@Test
	void loadTranslatesStoredKeysIntoCaptions() {
		IDataModel model = open("'id': 401").getModel();

		// The stored filter row on billentry.qty with > 5 comes back as a caption path with
		// operator text.
		assertEquals("Goods.Quantity 大于 5", model.getValue("srcfiltercondition"));
		assertEquals("Bill no", model.getValue("tgttriggeraction"));
		assertEquals("Goods", model.getValue("srcmatchfield", 0));
		assertEquals("Goods.Material", model.getValue("srcmatchfield", 1));
		assertEquals("Goods.Amount", model.getValue("srcassignfield", 0));
		// Translating on load does not mark the model as changed.
		assertFalse(model.isDataChanged());
	}

	@Test
	void translationKeepsUnknownSegmentsAndSkipsEmptyFormulas() {
		IDataModel model = open("'id': 402").getModel();
		// Known segments are translated and the unknown "nosuch" is kept as it is.
		assertEquals("Goods.Material.nosuch", model.getValue("srcmatchfield", 0));
		assertEquals("Goods.Amount", model.getValue("srcassignfield", 0));

		// With the key cleared, running the translation again leaves the existing caption instead
		// of blanking it.
		model.getEntryRowEntity("assignentry", 0).set("srcassignfieldkey", null);
		FieldLangFormTranslator.create(model).entryFormulaTranslate("assignentry", "im_saloutbill", "srcassignfieldkey", "srcassignfield");
		assertEquals("Goods.Amount", model.getValue("srcassignfield", 0));
	}

	@Test
	void clicksOpenThePickerOfTheirKindOrTellWhatIsMissing() {
		FormView empty = open("'values': {'matchentry': [{'matchtype': 'B'}]}", "{'click': 'tgttriggeraction'}", "{'click': 'srcfiltercondition'}",
				"{'click': 'srcassignfield'}", "{'operation': 'applyorg'}");
		// On a new bill each click logs a tip naming the missing entity instead of opening a
		// picker; applyorg logs a tip and is still logged as succeeded.
		assertEquals(List.of("tip: 请先输入目标实体。", "tip: 请先输入来源实体。", "tip: 请先输入来源实体。", "tip: 请先保存取值配置。", "operation applyorg succeeded"), empty.getLog());

		FormView view = open("'id': 401", "{'click': 'tgttriggeraction'}");
		assertEquals("tgttriggerfieldCB", lastShown(view).getCloseCallBack().getActionId());
		// Trigger type A opens a field tree under callback tgttriggerfieldCB, without billno,
		// which config 401 already holds in tgttriggeractionkey.
		assertFalse(((String) lastShown(view).getCustomParams().get("p_jsontree")).contains("\"billno\""));
		Launcher.fire(view, JSON.parseObject("{'set': 'triggertype', 'value': 'B'}"));
		view.click("tgttriggeraction");
		// Trigger type B opens the operation picker instead.
		assertEquals("mscommon_operation_select", lastShown(view).getFormId());

		// Match row 0 is type A, so the tree lists entries but not their fields.
		view.click("srcmatchfield");
		String entriesOnly = (String) lastShown(view).getCustomParams().get("p_jsontree");
		assertTrue(entriesOnly.contains("\"billentry\"") && !entriesOnly.contains("billentry.qty"));
		// The match group lookup is null on row 0 and is present with no filters once row 1, which
		// is type B, is current.
		assertNull(view.f7("matchgroup"));
		view.getModel().setEntryCurrentRowIndex("matchentry", 1);
		assertTrue(view.f7("matchgroup").getListFilterParameter().getQFilters().isEmpty());
		view.click("srcmatchfield");
		String materials = (String) lastShown(view).getCustomParams().get("p_jsontree");
		// On a type B row the tree shows material fields and still no qty.
		assertTrue(materials.contains("billentry.material") && !materials.contains("billentry.qty"));
		view.click("tgtfiltercondition");
		assertEquals("msmod_wfbillfilter", lastShown(view).getFormId());
		view.operate("applyorg");
		assertEquals("msmod_assigncfg_org", lastShown(view).getFormId());
		// A saved config opens the org form with its id passed as "fid", a long.
		assertEquals(401L, lastShown(view).getCustomParams().get("fid"));
	}

	@Test
	void callbacksFillFieldsAndChangesClearTheirDependants() {
		// Each "closed" event hands its data to the callback with that id, as the picker would
		// when it closes.
		FormView view = open("'id': 401", "{'click': 'tgtfiltercondition'}",
				"{'closed': 'tgtfilterconditionCB', 'data': '{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":\"R1\"}]}}'}",
				"{'closed': 'tgttriggeropCB', 'data': '{\"key\":\"audit\",\"name\":\"Audit\"}'}",
				"{'click': 'tgtassignfield'}", "{'closed': 'tgtassignfieldCB', 'data': [{'id': 'billno', 'text': 'Bill no'}]}");
		IDataModel model = view.getModel();
		assertEquals("billno = 'R1'", model.getValue("tgtfilterformula_tag"));
		assertEquals("audit", model.getValue("tgttriggeractionkey"));
		assertEquals("billno", model.getValue("tgtassignfieldkey", 0));
		// Picking a target assignment field leaves the source key of that row empty.
		assertNull(model.getValue("srcassignfieldkey", 0));

		Launcher.fire(view, JSON.parseObject("{'set': 'tgtfiltercondition', 'value': ''}"));
		Launcher.fire(view, JSON.parseObject("{'set': 'matchtype', 'value': 'A', 'row': 1}"));
		Launcher.fire(view, JSON.parseObject("{'set': 'triggertype', 'value': 'B'}"));
		// Clearing the filter caption clears its JSON, switching row 1 to type A clears its group
		// and key, and switching the trigger type to B clears the trigger key.
		assertNull(model.getValue("tgtfilterjson_tag"));
		assertNull(model.getValue("matchgroup", 1));
		assertNull(model.getValue("srcmatchfieldkey", 1));
		assertNull(model.getValue("tgttriggeractionkey"));
	}

	@Test
	void switchingAnEntityAsksFirstThenClearsOrRestores() {
		// A declined confirm restores the previous target entity, while an accepted one keeps the
		// new source entity and clears what depended on the old one.
		FormView view = open("'id': 401", "{'set': 'tgtentity', 'value': 'im_saloutbill'}", "{'confirm': 'tgtentityCB', 'result': 'No'}",
				"{'set': 'srcentity', 'value': 'ar_finarbill'}", "{'confirm': 'srcentityCB', 'result': 'Yes'}");
		IDataModel model = view.getModel();

		assertTrue(view.getLog().get(0).startsWith("confirm tgtentityCB OKCancel: 切换目标实体将清除"));
		assertEquals("ar_finarbill", model.getDataEntity().getDynamicObject("tgtentity").getPkValue());
		assertEquals("ar_finarbill", model.getDataEntity().getDynamicObject("srcentity").getPkValue());
		assertNull(model.getValue("srcfilterjson_tag"));
		assertEquals(1, model.getEntryRowCount("matchentry"));
		// The match and assignment entries drop to one row each, with the match key reset to an
		// empty string rather than null.
		assertEquals("", model.getValue("srcmatchfieldkey", 0));
		assertEquals(1, model.getEntryRowCount("assignentry"));
	}
}
