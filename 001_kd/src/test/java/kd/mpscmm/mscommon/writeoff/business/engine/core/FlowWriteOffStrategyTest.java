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
 * Flow write-off from a sales outbound's audit against receivables: the strategy each scheme flag picks, and
 * how the match rule and the bill conditions choose the receivable rows.
 */
class FlowWriteOffStrategyTest {

	private static final String DATA = "{'bd_material': [{'id': #11, 'masterid': #11}, {'id': #12, 'masterid': #12}],"
			+ "'bos_entityobject': [{'id': 'im_saloutbill', 'number': 'im_saloutbill'}, {'id': 'ar_busbill', 'number': 'ar_busbill'},"
			+ " {'id': 'msmod_updownwfrecordt_inh', 'number': 'msmod_updownwfrecordt_inh'}],"
			+ "'bos_billmainentity': [{'id': 'im_saloutbill', 'number': 'im_saloutbill'}, {'id': 'ar_busbill', 'number': 'ar_busbill'}],"
			+ "'msmod_wfbillalias': [{'id': #01, 'wfbill': 'im_saloutbill'}, {'id': #02, 'wfbill': 'ar_busbill'}],"
			+ "'msmod_writeofftype': [{'id': #20, 'name': 'T#', 'writeofftype': 'A', 'writeoffrecordbill': 'msmod_updownwfrecordt_inh', 'writeoffbillentry': ["
			+ " {'writeoffbilltype': 'im_saloutbill', 'wfbillalias': #01, 'isinvolved': true, 'wffieldsubentry': [{'iswfcalcfield': true, 'valuemethod': 'A', 'wffieldkey': 'billentry.qty'}]},"
			+ " {'writeoffbilltype': 'ar_busbill', 'wfbillalias': #02, 'isinvolved': true, 'filterconditiondesc_tag': \"$COND\","
			+ "  'wffieldsubentry': [{'iswfcalcfield': true, 'valuemethod': 'A', 'wffieldkey': 'entry.e_quantity'}]}]}],"
			+ "'msmod_matchrule': [{'id': #40, 'writeofftype': #20, 'matchrelationentry': [{'srcbilltype': #01, 'targetbilltype': #02, 'matchcditsubentry': ["
			+ " {'srcbillfield': 'billentry.material', 'targetbillfield': 'entry.e_material', 'comparison': '=', 'isemptyequal': $EMPTY}]}]}],"
			+ "'msmod_scheme': [{'id': #50, 'name': 'S#', 'writeofftype': #20, 'matchrule': #40, 'msmod_smsort': [{'sortbilltype': #01}, {'sortbilltype': #02}]}],"
			+ "'msmod_workflowscheme': [{'id': #70, 'writeofftype': #20, 'billoperateentry': [{'schemesubentry': [$FLAGS]}]}],"
			+ "'ar_busbill': [{'id': #81, 'billno': 'AR1', 'billstatus': 'C', 'entry': $AR1}, {'id': #82, 'billno': 'AR2', 'billstatus': '$ST2', 'entry': $AR2}],"
			+ "'im_saloutbill': [{'id': #80, 'billno': 'SO1', 'billentry': $SO}]}";

	private static final Map<String, String> DEFAULTS = Map.of("$FLAGS", "{'sub_wf_scheme': #50}", "$EMPTY", "false", "$COND", "", "$ST2", "C",
			"$SO", "[{'material': #11, 'qty': 10}]", "$AR1", "[{'e_material': #11, 'e_quantity': 4}]", "$AR2", "[{'e_material': #11, 'e_quantity': 10}]");

	/**
	 * Saves the scheme set (registering the audit hook), audits SO1, deletes the scheme set again; returns the
	 * records of the type as "bill no:quantity" per entry, and the log's error type.
	 */
	private static List<Object> audit(String prefix, String... values) {
		Map<String, String> replace = new LinkedHashMap<>();
		for (int i = 0; i < values.length; i += 2) {
			replace.put(values[i], values[i + 1]);
		}
		DEFAULTS.forEach(replace::putIfAbsent);
		String data = DATA;
		for (Map.Entry<String, String> value : replace.entrySet()) {
			data = data.replace(value.getKey(), value.getValue());
		}
		Launcher.load(JSON.parseObject(data.replace("#", prefix)));
		String set = "{'entity': 'msmod_schemeset', 'key': 'save', 'rows': [{'id': #55, 'enable': true, 'writeofftype': #20,"
				+ " 'msmod_scheme_bill': [{'writeoffbill': #01, 'writeoffop': 'audit'}]}]}";
		Launcher.operate(JSON.parseObject(set.replace("#", prefix)));
		Launcher.operate(JSON.parseObject("{'entity': 'im_saloutbill', 'key': 'audit', 'ids': [#80]}".replace("#", prefix)));
		Launcher.operate(JSON.parseObject("{'entity': 'msmod_schemeset', 'key': 'delete', 'ids': [#55]}".replace("#", prefix)));
		Map<Object, List<String>> records = new LinkedHashMap<>();
		QFilter type = new QFilter("writeofftypeid", "=", Long.valueOf(prefix + "20"));
		for (DynamicObject row : QueryServiceHelper.query("msmod_updownwfrecordt_inh", "id, entry.billno, entry.qty", type.toArray(), "id, entry.seq")) {
			records.computeIfAbsent(row.get("id"), k -> new ArrayList<>()).add(row.getString("entry.billno") + ":" + row.getBigDecimal("entry.qty").intValue());
		}
		DynamicObject log = QueryServiceHelper.queryOne("msmod_wf_nlog", "errortype", new QFilter("wftype", "=", Long.valueOf(prefix + "20")).toArray());
		return List.of(new ArrayList<>(records.values()), log.getString("errortype"));
	}

	@Test
	void theSchemeFlagsPickTheStrategy() {
		// sequence: SO1 takes AR1 whole and 6 of AR2
		assertEquals(List.of(List.of(List.of("SO1:10", "AR1:4", "AR2:6")), "N"), audit("200"));
		// value-equals: only the equal AR2 row
		assertEquals(List.of(List.of(List.of("SO1:10", "AR2:10")), "N"), audit("201", "$FLAGS", "{'sub_wf_scheme': #50, 'sub_onlyequals': true}"));
		// single: no receivable at all
		assertEquals(List.of(List.of(List.of("SO1:10")), "N"), audit("202", "$FLAGS", "{'sub_wf_scheme': #50, 'sub_unilateral': true}"));
		// equals first, then the sequence on what is left: the 10s pair up, 4 of the 6 go against AR1
		assertEquals(List.of(List.of(List.of("SO1:10", "AR2:10"), List.of("SO1:4", "AR1:4")), "N"), audit("203", "$FLAGS",
				"{'sub_wf_scheme': #50, 'sub_equalsfirst': true}", "$SO", "[{'material': #11, 'qty': 6}, {'material': #11, 'qty': 10}]"));
	}

	@Test
	void theMatchRuleAndTheBillConditionChooseTheRows() {
		// each material is matched on its own, and the unaudited AR2 is left out by the receivable's condition
		String cond = "{'filterCondition': {'filterRow': [{'fieldName': 'billstatus', 'compareType': '=', 'value': 'C'}]}}";
		assertEquals(List.of(List.of(List.of("SO1:3", "AR1:3"), List.of("SO1:5", "AR1:5")), "N"), audit("204", "$COND", cond, "$ST2", "A",
				"$SO", "[{'material': #11, 'qty': 3}, {'material': #12, 'qty': 5}]",
				"$AR1", "[{'e_material': #11, 'e_quantity': 4}, {'e_material': #12, 'e_quantity': 7}]", "$AR2", "[{'e_material': #12, 'e_quantity': 10}]"));
		// nothing of the material is open: no record, error type B
		assertEquals(List.of(List.of(), "B"), audit("205", "$SO", "[{'material': #12, 'qty': 5}]"));
		// a row without material matches only rows without material, and only when empty values count as equal
		String noMaterial = "[{'qty': 2}]";
		assertEquals(List.of(List.of(), "B"), audit("206", "$SO", noMaterial, "$AR2", "[{'e_quantity': 2}]"));
		assertEquals(List.of(List.of(List.of("SO1:2", "AR2:2")), "N"), audit("207", "$SO", noMaterial, "$AR2", "[{'e_quantity': 2}]", "$EMPTY", "true"));
	}
}
