package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Launcher;

/**
 * Red-blue verification of receivable business bills: auditing the red bill writes it off against the blue
 * one; the plug-in fills amounts on the verification record, pushes reversal bills, recalculates, numbers,
 * submits and audits them, and stores their ids on the record.
 */
class BusRedBlueVerifyWriteOffPluginTest {

	private static String fields(DynamicObject obj, String... fields) {
		return String.join(" ", Arrays.stream(fields).map(f -> obj.get(f) instanceof BigDecimal
				? ((BigDecimal) obj.get(f)).stripTrailingZeros().toPlainString() : String.valueOf(obj.get(f))).toList());
	}

	@Test
	void auditOfTheRedBillVerifiesItAgainstTheBlueOneByQuantity() throws IOException {
		try (InputStream in = getClass().getResourceAsStream("/ar-busbill-redblue.json")) {
			Launcher.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
		assertTrue(Launcher.operate(JSON.parseObject("{'entity': 'ar_busbill', 'key': 'audit', 'ids': [70801]}")).isSuccess());

		DynamicObject line = BusinessDataServiceHelper.load("ar_bus_verifyrecord", "id", new QFilter("entry.billid", "=", 70801L).toArray())[0]
				.getDynamicObjectCollection("entry").get(0);
		assertEquals("708011 -4 -4 -40 -40 708021 4 4 40 40", fields(line, "billentryid", "verifyqty", "baseqty", "amount",
				"localamount", "assbillentryid", "asstverifyqty", "asstbaseqty", "asstamount", "asstlocalamount"));
		List<String> reversals = new ArrayList<>();
		for (DynamicObject bill : BusinessDataServiceHelper.load("ar_busbill", "id", new QFilter("isverifybusiness", "=", true).toArray(), "billno")) {
			DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
			boolean ofRed = row.getLong("e_srcentryid") == 708011L;
			assertEquals(bill.getPkValue() + " " + row.getPkValue(), fields(line, ofRed ? "woffbillid" : "asstwoffbillid", ofRed ? "woffbillentryId" : "asstwoffbillentryId"));
			reversals.add(fields(bill, "billno", "billstatus", "recamount", "amount", "tax", "unwoffamt")
					+ " | " + fields(row, "e_srcentryid", "e_quantity", "e_baseunitqty", "e_recamount", "e_amount", "e_tax", "e_unwoffqty"));
		}
		// the red line is reversed by +4, the blue one by -4, at 11.30 incl. 13% tax
		assertEquals(List.of("ARRB-001 C 45.2 40 5.2 45.2 | 708011 4 4 45.2 40 5.2 4", "ARRB-002 C -45.2 -40 -5.2 -45.2 | 708021 -4 -4 -45.2 -40 -5.2 -4"), reversals);
	}
}
