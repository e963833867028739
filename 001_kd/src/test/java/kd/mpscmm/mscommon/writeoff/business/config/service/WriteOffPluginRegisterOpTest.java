/*
 * Runs scheme-set save, disable, enable and delete through the stub and, after each step, reads
 * back the operation rules registered on two bills. Each check compares the whole rule map, so a
 * leftover hook fails it as surely as a missing one.
 */
package kd.mpscmm.mscommon.writeoff.business.config.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Launcher;

/**
 * The operation hooks a scheme set keeps registered on its bills.
 */
class WriteOffPluginRegisterOpTest {

	/**
	 * Keys join the bill's primary key and the rule name, for example ar_finarbill:WriteoffOp, and
	 * map to the registered operation; only the two bills of this test are read.
	 */
	private static Map<String, String> rules() {
		Map<String, String> rules = new TreeMap<>();
		for (DynamicObject set : OpBizRuleSetReader.load(new QFilter[] { new QFilter("objecttype", "in", new String[] { "ar_finarbill", "ism_billmapcfg" }) })) {
			rules.put(set.getDynamicObject("objecttype").getPkValue() + ":" + set.getString("opbizrule"), set.getString("operations"));
		}
		return rules;
	}

	@Test
	void schemeSetOperationsKeepTheBillHooksInLine() {
		Launcher.load(JSON.parseObject("{'msmod_wfbillalias': [{'id': 131, 'wfbill': 'ar_finarbill'}, {'id': 132, 'wfbill': 'ism_billmapcfg'}],"
				+ "'bos_billmainentity': [{'id': 'ar_finarbill', 'number': 'ar_finarbill'}, {'id': 'ism_billmapcfg', 'number': 'ism_billmapcfg'}],"
				+ "'msmod_writeofftype': [{'id': 221, 'writeofftype': 'A', 'writeoffbillentry': [{'writeoffbilltype': 'ar_finarbill'}, {'writeoffbilltype': 'ism_billmapcfg'}]},"
				+ "{'id': 222, 'writeofftype': 'B', 'writeoffbillentry': [{'writeoffbilltype': 'ism_billmapcfg'}]}]}"));

		// Type 221 has kind A and 222 kind B. The map below shows kind A putting a write-off and a
		// reverse hook on the receivable, and kind B only a fee-share hook on the other bill.
		Launcher.operate(JSON.parseObject("{'entity': 'msmod_schemeset', 'key': 'save', 'rows': ["
				+ "{'id': 561, 'enable': true, 'writeofftype': 221, 'msmod_scheme_bill': [{'writeoffbill': 131, 'writeoffop': 'audit', 'rewriteoffop': 'unaudit'}]},"
				+ "{'id': 562, 'enable': true, 'writeofftype': 222, 'msmod_scheme_bill': [{'writeoffbill': 132, 'writeoffop': 'submit', 'rewriteoffop': ''}]}]}"));
		assertEquals(Map.of("ar_finarbill:WriteoffOp", "audit", "ar_finarbill:BackWriteoffOp", "unaudit", "ism_billmapcfg:FeeShareOp", "submit"), rules());

		Launcher.operate(JSON.parseObject("{'entity': 'msmod_schemeset', 'key': 'disable', 'ids': [561]}"));
		// Disabling 561 drops both of its hooks and leaves 562's in place.
		assertEquals(Map.of("ism_billmapcfg:FeeShareOp", "submit"), rules());

		Launcher.operate(JSON.parseObject("{'entity': 'msmod_schemeset', 'key': 'enable', 'ids': [561]}"));
		Launcher.operate(JSON.parseObject("{'entity': 'msmod_schemeset', 'key': 'delete', 'ids': [561]}"));
		// The set was enabled again before the delete, so the missing receivable entries show that
		// deleting an enabled set also removes its hooks.
		assertEquals(Map.of("ism_billmapcfg:FeeShareOp", "submit"), rules());

		// deleting the fee-share scheme takes its rules off the bill
		Launcher.operate(JSON.parseObject("{'entity': 'msmod_schemeset', 'key': 'delete', 'ids': [562]}"));
		assertEquals(Map.of(), rules());

		// a scheme without a write-off type takes the fee-share path
		assertTrue(Launcher.operate(JSON.parseObject("{'entity': 'msmod_schemeset', 'key': 'save', 'rows': ["
				+ "{'id': 563, 'enable': true, 'msmod_scheme_bill': [{'writeoffbill': 132, 'writeoffop': 'audit'}]}]}")).isSuccess());
		assertEquals(Map.of("ism_billmapcfg:FeeShareOp", "audit"), rules());
	}
}
