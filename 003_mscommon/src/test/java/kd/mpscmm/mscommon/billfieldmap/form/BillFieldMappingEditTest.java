/*
 * Drives the bill field-mapping editor through the stub launcher, the way a user would. A dataset
 * is loaded once, with user 7 as the current user. Each test opens the form, replays scripted
 * events, and checks the data model, the log, and the last form the view showed. To simulate a
 * value coming back from a picker or formula form, a test fires that form's close callback by key
 * with the chosen data.
 */
package kd.mpscmm.mscommon.billfieldmap.form;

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

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Launcher;

/**
 * The bill field-mapping editor and its settlement layout page, opened and driven as a user does.
 */
class BillFieldMappingEditTest {

	@BeforeAll
	static void data() {
		// User 7 matches the bos_user row loaded below. The save test expects modifier_id to equal
		// this id.
		RequestContext.get().setCurrUserId(7);
		// Mapping 601 has three rows. Row 0 maps billentry.qty with a formula, row 1 maps billno
		// onto org with a select value, and row 2 is empty for the picker test to fill in.
		Launcher.load(JSON.parseObject("{'bos_user': [{'id': 7, 'number': 'u7'}],"
				+ "'bos_devportal_bizapp': [{'id': 'APP1', 'number': 'sbs'}, {'id': '057C+RJ/1S7U', 'number': 'ism'}],"
				+ "'bos_billmainentity': [{'id': 'im_saloutbill', 'number': 'im_saloutbill'}, {'id': 'ar_finarbill', 'number': 'ar_finarbill', 'name': 'Receivable bill'},"
				+ "  {'id': 'ism_billmapcfg', 'number': 'ism_billmapcfg', 'bizappid': 'APP1'}],"
				+ "'sbs_billfieldmapping': [{'id': 601, 'number': 'M01', 'targetobj': 'ism_billmapcfg', 'sourcebill': 'im_saloutbill',"
				+ "  'colsmap': [{'targetobjcol': 'billentry.qty', 'sourcebillcol': 'billentry.qty', 'formula_tag': '{\"expression\":\"billentry.qty * 2\"}'},"
				+ "    {'targetobjcol': 'org', 'sourcebillcol': 'billno', 'selectvalue': '2'}, {}]}]}"));
	}

	/**
	 * Splices the form fragment and the event objects into one JSON string, so every argument must
	 * already be valid JSON. For example, open("'id': 601", "{'operation': 'save'}") runs
	 * {'entity': 'sbs_billfieldmapping', 'id': 601, 'events': [{'operation': 'save'}]}. Console
	 * output goes to a null stream.
	 */
	private static FormView open(String form, String... events) {
		return Launcher.runForm(JSON.parseObject("{'entity': 'sbs_billfieldmapping', " + form + ", 'events': [" + String.join(",", events) + "]}"),
				new PrintStream(OutputStream.nullOutputStream()));
	}

	private static FormShowParameter lastShown(FormView view) {
		// Uses the last entry of the view's shown-form list, so at least one form must have been
		// shown or get(-1) throws.
		return view.getShownForms().get(view.getShownForms().size() - 1);
	}

	@Test
	void loadTranslatesColumnKeysAndFormula() {
		// On load, stored column keys become display captions and the formula JSON is reduced to
		// its expression. The last assertion checks that none of this marks the model as changed.
		IDataModel model = open("'id': 601").getModel();

		assertEquals("Settlement entry.Quantity", model.getValue("targetobjcolno", 0));
		assertEquals("Goods.Quantity", model.getValue("sourcebillcolno", 0));
		assertEquals("billentry.qty * 2", model.getValue("formuladesc", 0));
		assertEquals("Org", model.getValue("targetobjcolno", 1));
		assertFalse(model.isDataChanged());
	}

	@Test
	void pickersOfferTheRightFieldsAndCallbacksFillTheRow() {
		// Row 2 has no target yet, so the source click only logs a tip. The target tree then
		// offers billno but not org or billentry.qty, which are the targets of rows 1 and 0.
		FormView view = open("'id': 601, 'appId': 'sbs'", "{'select': 'colsmap', 'row': 2}", "{'click': 'sourcebillcolno'}", "{'click': 'targetobjcolno'}");
		assertEquals("tip: 当前行目标业务实体名称为空，请先选择目标业务实体名称。", view.getLog().get(0));
		String targets = (String) lastShown(view).getCustomParams().get("p_jsontree");
		assertTrue(targets.contains("\"billno\"") && !targets.contains("\"org\"") && !targets.contains("billentry.qty"));

		// Returning billno from the target picker sets the row's target. The next source picker
		// uses that target in its caption and to narrow its tree.
		Launcher.fire(view, JSON.parseObject("{'closed': 'targetObjColCB', 'data': [{'id': 'billno', 'text': 'Bill no'}]}"));
		view.click("sourcebillcolno");
		assertEquals("选择“Bill no”的映射字段", lastShown(view).getCaption());
		String sources = (String) lastShown(view).getCustomParams().get("p_jsontree");
		assertTrue(sources.contains("\"billno\"") && !sources.contains("billentry.qty"));
		Launcher.fire(view, JSON.parseObject("{'closed': 'sourceBillColCB', 'data': [{'id': 'billno', 'text': 'Bill no'}]}"));
		// A row without a select value opens the formula editor, and its function list includes
		// GetSupplyOrg.
		view.click("formuladesc");
		assertEquals("botp_formula", lastShown(view).getFormId());
		assertTrue(((String) lastShown(view).getCustomParams().get("functiontypes")).contains("GetSupplyOrg"));
		Launcher.fire(view, JSON.parseObject("{'closed': 'formulaCB', 'data': '{\"expression\":\"billno\",\"exprDesc\":\"Bill no\"}'}"));

		IDataModel model = view.getModel();
		assertEquals("billno", model.getValue("targetobjcol", 2));
		assertEquals("billno", model.getValue("sourcebillcol", 2));
		assertEquals("Bill no", model.getValue("formuladesc", 2));

		// Row 1 has a select value, so the same click opens the conditional-value form instead.
		// Setting selectvalue to 1 then clears that row's source column.
		model.setEntryCurrentRowIndex("colsmap", 1);
		view.click("formuladesc");
		assertEquals("botp_valbycondition", lastShown(view).getFormId());
		Launcher.fire(view, JSON.parseObject("{'set': 'selectvalue', 'value': '1', 'row': 1}"));
		assertNull(model.getValue("sourcebillcol", 1));
	}

	@Test
	void newRowsNeedATargetAndChangesClearWhatDependsOnThem() {
		// Saving stamps the current user as modifier. Switching the source bill to ar_finarbill
		// then clears the source column picked against im_saloutbill.
		FormView view = open("'id': 601", "{'operation': 'save'}", "{'set': 'sourcebill', 'value': 'ar_finarbill'}");
		IDataModel model = view.getModel();
		assertEquals(7L, model.getDataEntity().get("modifier_id"));
		assertNull(model.getValue("sourcebillcol", 0));

		// Clearing the target removes every mapping row and makes newentry fail. The error is
		// asserted at the second-last log line.
		Launcher.fire(view, JSON.parseObject("{'set': 'targetobj', 'value': null}"));
		assertEquals(0, model.getEntryRowCount("colsmap"));
		assertFalse(view.operate("newentry").isSuccess());
		assertEquals("error: 请先选择“目标业务实体”。", view.getLog().get(view.getLog().size() - 2));

		// Choosing a target also copies the entity's bizappid into bizapp, here APP1.
		Launcher.fire(view, JSON.parseObject("{'set': 'targetobj', 'value': 'ism_billmapcfg'}"));
		assertEquals("APP1", model.getDataEntity().getDynamicObject("bizapp").getPkValue());
		view.operate("newentry");
		assertEquals(1, model.getEntryRowCount("colsmap"));
	}

	@Test
	void settlementLayoutDefaultsItsTargetAndChecksTheEntryMapping() {
		// With the settlement layout plug-in, a new record defaults its target to ism_billmapcfg.
		// The first save fails because no row maps the settlement entry. The second fails because
		// billentry is mapped to subentryentity. The third succeeds once billentry maps to
		// billentry.
		FormView view = Launcher.runForm(JSON.parseObject("{'entity': 'sbs_billfieldmapping', 'plugins': ['kd.mpscmm.mscommon.billfieldmap.form.layout.SettleBillMappingPageEdit'],"
				+ "'values': {'sourcebill': 'im_saloutbill'}, 'events': [{'operation': 'save'}, {'operation': 'newentry'},"
				+ "{'set': 'targetobjcol', 'value': 'billentry', 'row': 0}, {'set': 'sourcebillcol', 'value': 'subentryentity', 'row': 0}, {'operation': 'save'},"
				+ "{'set': 'sourcebillcol', 'value': 'billentry', 'row': 0}, {'operation': 'save'}]}"), new PrintStream(OutputStream.nullOutputStream()));

		assertEquals("ism_billmapcfg", view.getModel().getDataEntity().getDynamicObject("targetobj").getPkValue());
		// The expected bizapp pk is the id of the app whose number is ism in the loaded data.
		assertEquals("057C+RJ/1S7U", view.getModel().getDataEntity().getDynamicObject("bizapp").getPkValue());
		// Cancelled-save lines are filtered out, so the remaining log holds exactly the two errors
		// and then the success, in that order.
		assertEquals(List.of("error: 请配置“Settlement entry”字段。", "error: 字段配置不正确，请检查并修改。", "operation save succeeded"),
				view.getLog().stream().filter(l -> !l.startsWith("operation save cancelled")).toList());
	}
}
