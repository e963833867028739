/*
 * Runs the export-tax-refund write-off strategies the way the dispatcher does, on queues built by
 * hand from test data. The queue helper turns each queried bill row into a plain object keyed the
 * way the strategy reads it. The context helper loads the configuration for one write-off type.
 * The run helper executes a strategy on the first scheme context of that type and renders the
 * records it produced as comparable strings. The later tests take the full path instead: they
 * register a write-off on a declaration operation, run that operation, then check the records,
 * matched quantities and statuses, and finally apply the reverse write-back.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffConfigLoader;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultUnWfPlugin;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.UnWfPluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.BackSqlHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * Export tax refund strategies as the write-off dispatcher runs them on one match group: the queues hold
 * plain write-off objects (query rows, base data as ids) of the declaration, input and output invoice rows.
 */
class CktsWriteOffStrategyTest {

	@BeforeAll
	static void data() throws IOException {
		// The resource file holds the shared types, bills and invoices. It is loaded once, before
		// any test.
		try (InputStream in = CktsWriteOffStrategyTest.class.getResourceAsStream("/taxc-writeoff.json")) {
			Launcher.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
	}

	/** A queue of plain objects of the rows of a bill alias, the entry prefix dropped from the column names. */
	private static IWriteOffQueue queue(WriteOffTypeConfig type, String alias, String entry, String fields, long... rowIds) {
		WriteOffBillConfig bill = type.getBillConf(alias);
		IWriteOffQueue queue = new WriteOffObjectQueue();
		for (long rowId : rowIds) {
			// One query per row id. It returns the bill id, the entry id and the requested fields
			// under their entry-prefixed names.
			DynamicObject row = QueryServiceHelper.queryOne(bill.getBillType(), "id," + entry + ".id," + fields, new QFilter(entry + ".id", "=", rowId).toArray());
			// A new type is built for each row, so its properties follow exactly the columns this
			// query returned.
			DynamicObjectType plainType = new DynamicObjectType("PlainObject");
			DynamicObject plain = new DynamicObject(plainType);
			for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
				// The entry id column takes the bill's write-off calc id name. Other columns drop
				// the entry prefix, and invoiceno becomes billno, so invoices and declarations
				// both expose billno.
				String name = (entry + ".id").equals(p.getName()) ? bill.getWfCalcFieldIdName() : p.getName().replace(entry + ".", "").replace("invoiceno", "billno");
				DynamicProperty plainProp = new DynamicProperty();
				plainProp.setName(name);
				plainType.addProperty(plainProp);
				plain.set(name, row.get(p.getName()));
			}
			WriteOffObjectBase object = new WriteOffObjectBase();
			object.setWriteOffObject(plain);
			object.setWfTypeEntity(type.getObj());
			object.setWfBillEntity(bill.getObj());
			object.setMainWFFieldIdKey(bill.getWfCalcFieldIdName());
			// The write-off number is read from the configured write-off field under its query
			// name, so that field must be among the requested fields.
			object.setWriteOffNumber(row.getBigDecimal(bill.getWriteOffColumnConfig().getWfFieldInfo().getWriteOffFieldKey()));
			queue.add(object);
		}
		return queue;
	}

	/** The type context the dispatcher hands a strategy, with the type's configuration loaded. */
	private static WriteOffTypeContext context(Long typeId) {
		WriteOffExecuteContext executeContext = new WriteOffExecuteContext(new FlowWriteOffReqParam());
		// Only the one type id is loaded into the execute context's configuration manager.
		WriteOffConfigLoader.load(executeContext, Set.of(typeId));
		return new WriteOffTypeContext(executeContext, executeContext.getConfigManager().getWfTypeConfigById(typeId));
	}

	/** Runs the strategy on the queues; the records' rows as bill:row:qty (unit), one string per record. */
	private static List<String> run(AbstractWriteOffStrategy strategy, WriteOffTypeContext context, List<IWriteOffQueue> queues) {
		strategy.setTypeContext(context);
		// The strategy runs against the first scheme context of the first bill-operation config in
		// the type's workflow scheme.
		strategy.execute(context.getExecuteContext().getConfigManager().getWorkflowSchemeByWriteOffTypeId(context.getTypeConfig().getId())
				.getBillOperateConfigs().get(0).getSchemeContextConfigs().get(0), queues);
		List<String> records = new ArrayList<>();
		// Each record becomes its type followed by one bill:row:qty item per row. The unit name is
		// added in brackets only when the row has a unit.
		for (DynamicObject record : context.getRecordManager().getRecordObjs()) {
			StringBuilder text = new StringBuilder(record.getString("type"));
			for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
				text.append(' ').append(row.getDynamicObject("billtype").getPkValue()).append(':').append(row.getLong("billentryid")).append(':')
						.append(row.getBigDecimal("qty").stripTrailingZeros().toPlainString())
						.append(row.getDynamicObject("unit") == null ? "" : "(" + row.getDynamicObject("unit").getString("name") + ")");
			}
			records.add(text.toString());
		}
		return records;
	}

	@Test
	void productionEnterpriseMatchesTheSameUnitFirstThenConvertedUnitsAndSkipsZeroFob() {
		WriteOffTypeContext scqy = context(WriteOffTypeIdConst.HXLB_SCQY);
		WriteOffTypeConfig type = scqy.getTypeConfig();
		String exportFields = "billno,org,org.id,entryentity.swhsdw,entryentity.swhsdw.name,entryentity.swhssl,entryentity.mylaj";
		// 1500 kg: 1000 kg from the kg invoice, then 0.4 t (400 kg) from the t invoice; the row with FOB 0 stays out
		assertEquals(List.of("auto tdm_export_declaration:708811:1000(千克) sim_vatinvoice:708911:1000",
				"auto tdm_export_declaration:708811:400(千克) sim_vatinvoice:708921:0.4"),
				run(new CktsScqyWriteOffStrategy(), scqy, List.of(queue(type, "70861", "entryentity", exportFields, 708811, 708812),
						queue(type, "70863", "items", "invoiceno,items.unit,items.num", 708911, 708921))));

		// A fresh context keeps the first run's records out. With only the zero-FOB row queued,
		// the strategy throws instead of skipping.
		KDBizException zeroFob = assertThrows(KDBizException.class, () -> run(new CktsScqyWriteOffStrategy(), context(WriteOffTypeIdConst.HXLB_SCQY),
				List.of(queue(type, "70861", "entryentity", exportFields, 708812), queue(type, "70863", "items", "invoiceno,items.unit,items.num", 708911))));
		assertEquals("核销失败，美元离岸价不能为0，请先计算出口报关单的美元离岸价。", zeroFob.getMessage());
	}

	@Test
	void threeBillsPassOverAnInputInvoiceOutsideTheExchangeCostRange() {
		WriteOffTypeContext threeBill = context(WriteOffTypeIdConst.HXLB_WMQY_SDPP);
		WriteOffTypeConfig type = threeBill.getTypeConfig();
		// the org asks for the check (hhcbkz byrelation), range 3..10: 3000 x 100 / (200 x 100) = 15 is out, 1000 x 100 / (200 x 100) = 5 is in
		assertEquals(List.of("auto tdm_export_declaration:708821:100(千克) rim_inv_special:708951:100 sim_vatinvoice:708931:100"),
				run(new CktsThreeBillWriteOffStrategy(), threeBill, List.of(
						queue(type, "70861", "entryentity", "billno,org,org.id,entryentity.swhsdw,entryentity.swhsdw.name,entryentity.swhssl,entryentity.mylaj,entryentity.hscode.edrate", 708821),
						queue(type, "70862", "items", "invoiceno,items.unit,items.num,items.detail_amount,items.tax_rate", 708941, 708951),
						queue(type, "70863", "items", "invoiceno,items.unit,items.num", 708931))));
	}

	/**
	 * Registers the type's write-off on an operation of the declaration, as a saved scheme set leaves it, loads the invoices
	 * and runs the operation on the new declaration.
	 */
	private static void writeOff(long setId, Long typeId, String op, String invoices, String declaration) {
		// The scheme set and the operation business rule share the set id. Together they hook the
		// type's write-off onto the given declaration operation before the invoices are loaded.
		Launcher.load(JSON.parseObject("{'msmod_schemeset': [{'id': " + setId + ", 'enable': true, 'writeofftype': " + typeId
				+ ", 'msmod_scheme_bill': [{'writeoffbill': 70861, 'writeoffop': '" + op + "'}]}],"
				+ " 'bos_opbizruleset': [{'id': " + setId + ", 'objecttype': 'tdm_export_declaration', 'opbizrule': 'WriteoffOp', 'operations': '" + op + "'}], " + invoices + "}"));
		// The operation has to succeed; otherwise no write-off records exist for the checks that
		// follow.
		assertTrue(Launcher.operate(JSON.parseObject("{'entity': 'tdm_export_declaration', 'key': '" + op + "', 'rows': [" + declaration + "]}")).isSuccess());
	}

	private static String match(String entity, String entry, String qtyField, long entryId) {
		// Returns one entry row's matched quantity and matchstatus as "qty:status", with trailing
		// zeros stripped from the quantity.
		DynamicObject row = QueryServiceHelper.queryOne(entity, entry + "." + qtyField + " as qty, " + entry + ".matchstatus as status",
				new QFilter(entry + ".id", "=", entryId).toArray());
		return row.getBigDecimal("qty").stripTrailingZeros().toPlainString() + ":" + row.getString("status");
	}

	@Test
	void productionEnterpriseCheckProratesTheExchangeCostByTheRecordsQuantities() {
		// 1.2 USD FOB a kg against 10 a kg invoiced: 8.33 whatever the split, so no record is refused and both rows are written off in full
		writeOff(70971, WriteOffTypeIdConst.HXLB_SCQY, "audit", "'sim_vatinvoice': [{'id': 70972, 'invoiceno': 'TAX-70972', 'org': 70801,"
				+ " 'items': [{'id': 709721, 'unit': '千克', 'num': 1800, 'detail_amount': 18000, 'tax_rate': 0.13}]},"
				+ " {'id': 70973, 'invoiceno': 'TAX-70973', 'org': 70801, 'items': [{'id': 709731, 'unit': '吨', 'num': 1.2, 'detail_amount': 12000, 'tax_rate': 0.13}]}]",
				"{'id': 70974, 'billno': 'TAX-EXP4', 'org': 70801, 'entryentity': [{'id': 709741, 'hscode': 70831, 'swhsdw': 70811, 'swhssl': 2500, 'mylaj': 3000},"
						+ " {'id': 709742, 'hscode': 70831, 'swhsdw': 70811, 'swhssl': 600, 'mylaj': 720}]}");

		BigDecimal written = BigDecimal.ZERO;
		// Only record rows whose billid is the declaration are summed, so only the declaration
		// side counts: 2500 + 600 = 3100.
		for (DynamicObject row : QueryServiceHelper.query("tcetr_wfrecord", "entry.qty", new QFilter[] { new QFilter("entry.billid", "=", 70974L) })) {
			written = written.add(row.getBigDecimal("entry.qty"));
		}
		assertEquals("3100", written.stripTrailingZeros().toPlainString());
	}

	@Test
	void threeBillMatchedQuantitiesAndStatusesFollowWriteOffAndItsReverse() {
		// input invoices of 500 and 100 kg in range: 600 of the 800 kg written off (the declaration's first legal quantity is 0), a part match
		writeOff(70975, WriteOffTypeIdConst.HXLB_WMQY_SDPP, "save", "'rim_inv_special': [{'id': 70976, 'invoiceno': 'TAX-70976', 'org': 70801,"
				+ " 'items': [{'id': 709761, 'unit': '千克', 'num': 500, 'detail_amount': 5000, 'tax_rate': 0.13}]}],"
				+ " 'sim_vatinvoice': [{'id': 70978, 'invoiceno': 'TAX-70978', 'org': 70801, 'items': [{'id': 709781, 'unit': '千克', 'num': 700, 'detail_amount': 7000, 'tax_rate': 0.13}]}]",
				"{'id': 70977, 'billno': 'TAX-EXP5', 'org': 70801, 'entryentity': [{'id': 709771, 'hscode': 70831, 'swhsdw': 70811, 'swhssl': 800, 'fdsl1': 0, 'mylaj': 1000}]}");
		// The declaration row shows 600 matched of its 800.
		assertEquals("600:1", match("tdm_export_declaration", "entryentity", "matchqty", 709771));
		// The 500 kg input invoice row is used in full.
		assertEquals("500:2", match("rim_inv_special", "items", "matchnum", 709761));

		// the reverse's write-back as the un-write-off engine collects and runs it
		List<DynamicObject> records = List.of(BusinessDataServiceHelper.load("tcetr_wfrecord", "id", new QFilter[] { new QFilter("entry.billid", "=", 70977L) }));
		// The default un-write-off plugin's SQL runs first. After that, every end-write-back
		// plugin registered for the type is called with "taxc".
		BackSqlHelper.execute(new DefaultUnWfPlugin(WriteOffTypeIdConst.HXLB_WMQY_SDPP).buildBackSql(records));
		UnWfPluginFactory.getAllEndWriteBackPlugins(WriteOffTypeIdConst.HXLB_WMQY_SDPP).forEach(plugin -> plugin.endWriteBack("taxc", records));
		// After the reverse, the declaration's matched quantity and status are back to 0.
		assertEquals("0:0", match("tdm_export_declaration", "entryentity", "matchqty", 709771));
		// The input invoice row's matched quantity and status are back to 0 as well.
		assertEquals("0:0", match("rim_inv_special", "items", "matchnum", 709761));
	}
}
