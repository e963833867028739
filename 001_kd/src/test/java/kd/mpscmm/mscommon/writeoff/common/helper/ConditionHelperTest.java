/*
 * Turns one condition stored as JSON into a query filter and into an expression, and expects both
 * to give the same verdicts on the same sales-out rows. It also checks that free-text conditions
 * work on a loaded bill head and on one of its entry rows. The data is loaded first and the
 * condition is parsed once. Both forms are then built from that single parsed condition.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;

/**
 * Conditions stored as JSON turned into filters and expressions, evaluated on rows and objects.
 */
class ConditionHelperTest {

	@Test
	void aConditionFiltersRowsAndEvaluatesAsAnExpression() {
		// Three bills. Customer C1 owns SO1 (row 11011 K1 qty 5, row 11012 K2 qty 20) and SO2 (row
		// 11021 K1 qty 15). Customer C2 owns SO3 (row 11031 K2 qty 3).
		Launcher.load(JSON.parseObject("{'bd_material': [{'id': 41, 'number': 'K1'}, {'id': 42, 'number': 'K2'}], 'bos_user': [{'id': 51, 'number': 'C1'}, {'id': 52, 'number': 'C2'}],"
				+ "'im_saloutbill': [{'id': 1101, 'billno': 'SO1', 'customer': 51, 'billentry': [{'id': 11011, 'material': 41, 'qty': 5, 'amount': 50}, {'id': 11012, 'material': 42, 'qty': 20, 'amount': 200}]},"
				+ "{'id': 1102, 'billno': 'SO2', 'customer': 51, 'billentry': [{'id': 11021, 'material': 41, 'qty': 15, 'amount': 150}]},"
				+ "{'id': 1103, 'billno': 'SO3', 'customer': 52, 'billentry': [{'id': 11031, 'material': 42, 'qty': 3, 'amount': 30}]}]}"));
		// Reads as customer C1 and (qty > 10 or material K2). The bracket fields group the last
		// two rows, so the 'or' applies only inside them.
		CRCondition condition = ConditionHelper.parseCondtion("{'filterCondition': {'filterRow': ["
				+ "{'fieldName': 'customer.number', 'compareType': '=', 'value': 'C1', 'logic': 'and'},"
				+ "{'leftBracket': '(', 'fieldName': 'billentry.qty', 'compareType': '>', 'value': 10, 'logic': 'or'},"
				+ "{'fieldName': 'billentry.material.number', 'compareType': '=', 'value': 'K2', 'rightBracket': ')'}]}}");
		// Keeps the queries to the three bills loaded here, so rows loaded by other tests can't
		// change the counts.
		QFilter scope = new QFilter("id", "in", List.of(1101L, 1102L, 1103L));

		QFilter filter = ConditionHelper.getQFiltersFromConditon("im_saloutbill", condition);
		// Trace: 11011 (qty 5, K1) fails both bracketed rows. 11012 (qty 20) and 11021 (qty 15)
		// pass. 11031 belongs to C2 and fails.
		assertEquals(List.of(11012L, 11021L), QueryServiceHelper.query("im_saloutbill", "billentry.id", new QFilter[] { filter, scope }, "billentry.id")
				.stream().map(r -> r.get("billentry.id")).toList());

		BOSExpression expression = ConditionHelper.getExpressionFromCondtion("im_saloutbill", condition);
		List<Boolean> passes = new ArrayList<>();
		// Ordering by billentry.id puts the verdicts in the order 11011, 11012, 11021, 11031.
		try (DataSet rows = QueryServiceHelper.queryDataSet("test", "im_saloutbill", "customer.number, billentry.qty, billentry.material.number", scope.toArray(), "billentry.id")) {
			for (Row row : rows) {
				passes.add(ConditionHelper.checkHighConditionByRow(expression, row));
			}
		}
		assertEquals(List.of(false, true, true, false), passes);

		MainEntityType type = EntityMetadataCache.getDataEntityType("im_saloutbill");
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(1101L, "im_saloutbill");
		assertTrue(ConditionHelper.checkHighCondition("billno = 'SO1' or billno = 'SO3'", bill, type));
		// The first row has qty 5 and amount 50, so amount / qty = 10 holds, but qty >= 10 fails
		// and the 'and' gives false.
		assertFalse(ConditionHelper.checkHighCondition("qty >= 10 and amount / qty = 10", bill.getDynamicObjectCollection("billentry").get(0), type));
	}
}
