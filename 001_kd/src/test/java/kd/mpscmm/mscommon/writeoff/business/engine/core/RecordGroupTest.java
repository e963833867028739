package kd.mpscmm.mscommon.writeoff.business.engine.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;

/**
 * Record grouping: a record group config of the write-off type splits one matched write-off into one record per
 * value of the group field (material, mapped from the sales outbound), the receivable rows shared out by quantity.
 */
class RecordGroupTest {

	private static final String DATA = "{'bd_material': [{'id': #1, 'masterid': #1}, {'id': #11, 'masterid': #11}, {'id': #12, 'masterid': #12}],"
			+ "'bos_entityobject': [{'id': 'im_saloutbill', 'number': 'im_saloutbill'}, {'id': 'ar_busbill', 'number': 'ar_busbill'},"
			+ " {'id': 'msmod_updownwfrecordt_inh', 'number': 'msmod_updownwfrecordt_inh'}],"
			+ "'bos_billmainentity': [{'id': 'im_saloutbill', 'number': 'im_saloutbill'}, {'id': 'ar_busbill', 'number': 'ar_busbill'},"
			+ " {'id': 'msmod_updownwfrecordt_inh', 'number': 'msmod_updownwfrecordt_inh'}],"
			+ "'msmod_wfbillalias': [{'id': #01, 'wfbill': 'im_saloutbill'}, {'id': #02, 'wfbill': 'ar_busbill'}],"
			+ "'sbs_billfieldmapping': [{'id': #30, 'sourcebill': 'im_saloutbill', 'targetobj': 'msmod_updownwfrecordt_inh',"
			+ " 'colsmap': [{'targetobjcol': 'entry.material', 'sourcebillcol': 'billentry.material', 'selectvalue': '0'}]},"
			+ " {'id': #31, 'sourcebill': 'ar_busbill', 'targetobj': 'msmod_updownwfrecordt_inh',"
			+ " 'colsmap': [{'targetobjcol': 'entry.material', 'sourcebillcol': 'entry.e_material', 'selectvalue': '0'}]}],"
			+ "'msmod_writeofftype': [{'id': #20, 'writeofftype': 'A', 'writeoffrecordbill': 'msmod_updownwfrecordt_inh', 'writeoffbillentry': ["
			+ " {'writeoffbilltype': 'im_saloutbill', 'wfbillalias': #01, 'wfmapping': #30, 'isinvolved': true, 'wffieldsubentry': [{'iswfcalcfield': true, 'valuemethod': 'A', 'wffieldkey': 'billentry.qty'}]},"
			+ " {'writeoffbilltype': 'ar_busbill', 'wfbillalias': #02, 'wfmapping': #31, 'isinvolved': true, 'wffieldsubentry': [{'iswfcalcfield': true, 'valuemethod': 'A', 'wffieldkey': 'entry.e_quantity'}]}]}],"
			+ "'msmod_matchrule': [{'id': #40, 'writeofftype': #20, 'matchrelationentry': [{'srcbilltype': #01, 'targetbilltype': #02, 'matchcditsubentry': ["
			+ " {'srcbillfield': 'billentry.taxrate', 'targetbillfield': 'entry.e_taxrate', 'comparison': '=', 'isemptyequal': true}]}]}],"
			+ "'msmod_scheme': [{'id': #50, 'writeofftype': #20, 'matchrule': #40, 'msmod_smsort': [{'sortbilltype': #01}, {'sortbilltype': #02}]}],"
			+ "'msmod_workflowscheme': [{'id': #70, 'writeofftype': #20, 'billoperateentry': [{'schemesubentry': [{'sub_wf_scheme': #50, 'sub_lastwhole': $LAST}]}]}],"
			+ "'ar_busbill': [{'id': #81, 'billno': 'AR1', 'billstatus': 'C', 'entry': $AR}],"
			+ "'im_saloutbill': [{'id': #80, 'billno': 'SO1', 'billentry': $SO}]}";

	private static final String SO_ROWS = "[{'material': #11, 'qty': 3}, {'material': #12, 'qty': 5}, {'material': #11, 'qty': 1}]";

	/** Audits SO1 of type prefix+20 against one AR1 row of 9, grouping records by the fields of SO1 when given. */
	private static List<List<String>> audit(String prefix, String groupField, String soRows) {
		return audit(prefix, "#01", groupField, false, soRows, "[{'e_material': #11, 'e_quantity': 9}]");
	}

	/**
	 * Audits SO1 of type prefix+20 against the AR1 rows, grouping records by the fields of the group bill (none when
	 * null), with the scheme's "whole write-off last" flag; returns the records as "bill no:quantity" per entry.
	 */
	private static List<List<String>> audit(String prefix, String groupBill, String groupField, boolean lastWhole, String soRows, String arRows) {
		Launcher.load(JSON.parseObject(DATA.replace("$SO", soRows).replace("$AR", arRows).replace("$LAST", String.valueOf(lastWhole)).replace("#", prefix)));
		if (groupField != null) {
			Launcher.load(JSON.parseObject(("{'msmod_wfrecordgroup': [{'id': #60, 'wftype': #20, 'billtype': " + groupBill + ", 'groupfield': '" + groupField + "'}]}").replace("#", prefix)));
		}
		Launcher.operate(JSON.parseObject(("{'entity': 'msmod_schemeset', 'key': 'save', 'rows': [{'id': #55, 'enable': true, 'writeofftype': #20,"
				+ " 'msmod_scheme_bill': [{'writeoffbill': #01, 'writeoffop': 'audit'}]}]}").replace("#", prefix)));
		Launcher.operate(JSON.parseObject("{'entity': 'im_saloutbill', 'key': 'audit', 'ids': [#80]}".replace("#", prefix)));
		Launcher.operate(JSON.parseObject("{'entity': 'msmod_schemeset', 'key': 'delete', 'ids': [#55]}".replace("#", prefix)));
		Map<Object, List<String>> records = new LinkedHashMap<>();
		QFilter type = new QFilter("writeofftypeid", "=", Long.valueOf(prefix + "20"));
		for (DynamicObject row : QueryServiceHelper.query("msmod_updownwfrecordt_inh", "id, entry.billno, entry.qty", type.toArray(), "id, entry.seq")) {
			records.computeIfAbsent(row.get("id"), k -> new ArrayList<>()).add(row.getString("entry.billno") + ":" + row.getBigDecimal("entry.qty").intValue());
		}
		return new ArrayList<>(records.values());
	}

	@Test
	void theGroupConfigSplitsTheRecordByMaterial() {
		// without the config one record holds every row
		assertEquals(List.of(List.of("SO1:3", "SO1:5", "SO1:1", "AR1:9")), audit("970", null, SO_ROWS));
		// by material: the two rows of material 11 (4 in all) in one record, material 12 in another, AR1 shared 4 and 5
		assertEquals(List.of(List.of("SO1:3", "SO1:1", "AR1:4"), List.of("SO1:5", "AR1:5")), audit("971", "material", SO_ROWS));
		// by material and row: material 9721 with row 1972801 and material 97211 with row 972801 join to the same text, yet are two groups
		assertEquals(List.of(List.of("SO1:3", "AR1:3"), List.of("SO1:5", "AR1:5")), audit("972", "material,billentryid", "[{'id': 1#801, 'material': #1, 'qty': 3}, {'id': #801, 'material': #11, 'qty': 5}]"));
	}

	@Test
	void groupingByTheReceivableKeepsTheOutboundFirst() {
		String ar = "[{'e_material': #11, 'e_quantity': 4}, {'e_material': #12, 'e_quantity': 5}]";
		assertEquals(List.of(List.of("SO1:3", "SO1:1", "AR1:4"), List.of("SO1:4", "SO1:1", "AR1:5")), audit("974", "#02", "material", false, SO_ROWS, ar));
		// whole write-off last: the rows taken in rounds of equal quantity
		assertEquals(List.of(List.of("SO1:3", "SO1:1", "AR1:3", "AR1:1"), List.of("SO1:4", "SO1:1", "AR1:4", "AR1:1")), audit("975", "#02", "material", true, SO_ROWS, ar));
	}
}
