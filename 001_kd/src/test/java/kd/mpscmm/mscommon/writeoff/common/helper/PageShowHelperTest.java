/*
 * Drives PageShowHelper against a stub view of msmod_rewriterule and reads each opened dialog back
 * from the view's list of shown forms. An anonymous plug-in bound to that view is handed to the
 * helper. The helper leaves the row or sub index a callback will need in that plug-in's page
 * cache, as a string.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.assigncfg.common.consts.PropertyDataType;
import kd.mpscmm.mscommon.writeoff.form.ConditionHiddenPlugin;

/**
 * The dialogs a write-off config form opens through PageShowHelper.
 */
class PageShowHelperTest {

	/**
	 * The form starts with no plug-ins, so only the helper's calls add entries to the shown forms.
	 */
	private final FormView view = Launcher.openForm(JSON.parseObject("{'entity': 'msmod_rewriterule', 'plugins': []}"));
	private final AbstractFormPlugin plugin = new AbstractFormPlugin() {
	};

	/**
	 * Returns the newest dialog, which is the last entry. It needs at least one form to have been
	 * shown.
	 */
	private FormShowParameter lastShown() {
		return view.getShownForms().get(view.getShownForms().size() - 1);
	}

	@Test
	void dialogsOpenWithTheirParameters() {
		// Bound before any helper call, because the helper receives this plug-in and the
		// page-cache values are read back through it.
		plugin.setView(view);
		// Gives index 0 a real row of rewritebillentity for the filter dialog to refer to.
		view.getModel().createNewEntryRow("rewritebillentity");
		PageShowHelper.showEntryFieldFilterForm(plugin, view.getModel(), "im_saloutbill", 0, "number", "filterCB");
		assertEquals("msmod_wfbillfilter", lastShown().getFormId());
		assertEquals(List.of(ConditionHiddenPlugin.class.getName()), lastShown().getCustPlugins());
		assertTrue(((String) lastShown().getCustomParams().get("treenodes")).contains("billentry.qty"));
		assertEquals("0", plugin.getPageCache().get("entryrowindex"));

		// Expects only decimal fields outside the excluded list: billentry.qty stays, billno is
		// excluded by name, and billentry.material is not decimal.
		PageShowHelper.showSubEColsTreePage(plugin, "im_saloutbill", null, "colsCB", 2, List.of("billno"), PropertyDataType.DECIMAL);
		String tree = (String) lastShown().getCustomParams().get("p_jsontree");
		assertTrue(tree.contains("\"billentry.qty\"") && !tree.contains("\"billno\"") && !tree.contains("\"billentry.material\""));
		assertEquals("2", plugin.getPageCache().get("subindex"));

		Launcher.load(JSON.parseObject("{'bd_material': [{'id': 31, 'number': 'P-1'}, {'id': 32, 'number': 'P-2'}]}"));
		// Only P-2 (id 32) passes the filter, so the list parameter links exactly that primary
		// key.
		ListShowParameter list = PageShowHelper.getBaseDataListParam("bd_material", new QFilter("number", "=", "P-2"));
		assertEquals("[32]", list.getLinkQueryPkIdCollection().toString());
		assertFalse(list.isShowFilter());

		PageShowHelper.showBillEdit(view, "im_saloutbill", 1001L);
		assertEquals(OperationStatus.VIEW, lastShown().getStatus());
		// Fields named in the set are left out of the column tree.
		FormShowParameter cols = PageShowHelper.getShowColsTreePageParam("im_saloutbill", Set.of("billentry.amount"), new CloseCallBack(plugin, "cb"));
		assertFalse(((String) cols.getCustomParams().get("p_jsontree")).contains("\"billentry.amount\""));
	}
}
