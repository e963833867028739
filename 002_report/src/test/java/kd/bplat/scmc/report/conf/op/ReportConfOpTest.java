/*
 * Runs the report-configuration operations clone and save through the stub launcher. Clone is
 * checked for number prefixes, reset flags, the creator, deep copies of referenced maps and
 * truncation. Save is checked for every validation message in order, for both report configs and
 * join entities.
 */
package kd.bplat.scmc.report.conf.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Launcher;

/**
 * The report-config operations as the platform runs them from the entities' metadata.
 */
class ReportConfOpTest {

	private static List<String> messages(OperationResult result) {
		return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).toList();
	}

	private static OperationResult operate(String json) {
		return Launcher.operate(JSON.parseObject(json));
	}

	@Test
	void cloneCopiesConfigAndTheMapsItReferences() {
		// The isv id "abc" becomes the "abc_" prefix on every cloned number.
		System.setProperty("isv.id", "abc");
		RequestContext.get().setCurrUserId(7);
		Launcher.load(JSON.parseObject("{'bos_user': [{'id': 7, 'number': 'u7'}],"
				+ "'scmc_report_colmap': [{'id': 201, 'number': 'CM01', 'sysdata': '1', 'entryentity': [{'srccol': 'a'}]}],"
				+ "'scmc_rpt_joinentity': [{'id': 301, 'number': 'abc_J01', 'sysdata': '1'}],"
				+ "'scmc_report_conf': [{'id': 101, 'number': 'RC01', 'status': 'C', 'sysdata': '1',"
				+ "  'srcentry': [{'colmap': 201}], 'joinentry': [{'joinentity': 301}]},"
				+ " {'id': 102, 'number': 'N123456789012345678901234567890123456789012345678', 'srcentry': [{}]}]}"));

		// Both configs clone successfully.
		OperationResult result = operate("{'entity': 'scmc_report_conf', 'key': 'clone', 'ids': [101, 102]}");

		assertEquals(List.of(101L, 102L), result.getSuccessPkIds());
		DynamicObject clone = BusinessDataServiceHelper.load("scmc_report_conf", "*", new QFilter("srcconfid", "=", 101L).toArray())[0];
		assertEquals("abc_RC01", clone.getString("number"));
		// Status and sysdata are reset to "0", and the creator becomes current user 7.
		assertEquals("0", clone.getString("status"));
		assertEquals("0", clone.getString("sysdata"));
		assertEquals(7L, clone.get("creater_id"));
		DynamicObject colMap = clone.getDynamicObjectCollection("srcentry").get(0).getDynamicObject("colmap");
		assertEquals("abc_CM01", colMap.getString("number"));
		// The column map is cloned with srcconfid pointing back to map 201, and its entries are
		// copied.
		assertEquals(201L, colMap.get("srcconfid_id"));
		assertEquals("a", colMap.getDynamicObjectCollection("entryentity").get(0).getString("srccol"));
		DynamicObject joinEntity = clone.getDynamicObjectCollection("joinentry").get(0).getDynamicObject("joinentity");
		// The join entity is cloned as a new object. The prefix is added even though the number
		// already starts with "abc_".
		assertFalse(Long.valueOf(301L).equals(joinEntity.getPkValue()));
		assertEquals("abc_abc_J01", joinEntity.getString("number"));
		assertEquals("0", joinEntity.getString("sysdata"));
		DynamicObject longClone = BusinessDataServiceHelper.load("scmc_report_conf", "*", new QFilter("srcconfid", "=", 102L).toArray())[0];
		// "abc_" plus a 49-character number is cut to 50 characters.
		assertEquals(("abc_N123456789012345678901234567890123456789012345678").substring(0, 50), longClone.getString("number"));
		// An entry with no column map stays without one.
		assertNull(longClone.getDynamicObjectCollection("srcentry").get(0).getDynamicObject("colmap"));
	}

	@Test
	void saveChecksIsolationOrgStrategiesItemClassFieldsAndBlockNumbers() {
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'ar_finarbill', 'number': 'ar_finarbill'}]}"));

		// S2 holds most of the faults. Its block numbers repeat B1, while the empty ones are not
		// reported as duplicates.
		OperationResult result = operate("{'entity': 'scmc_report_conf', 'key': 'save', 'rows': ["
				+ "{'number': 'S1', 'repo': 'ar_finarbill', 'colsentry': [{'repo_col': 'billno', 'datasegtype': 'A'}, {'repo_col': 'asstact', 'datasegtype': 'B'}]},"
				+ "{'number': 'S2', 'repo': 'ar_finarbill', 'datasegorg': 'org', 'colsentry': ["
				+ "  {'repo_col': 'billno', 'datasegtype': 'B'}, {'repo_col': 'asstact', 'colname': 'Customer', 'datasegtype': 'B', 'datactrlstrategy': '1'},"
				+ "  {'repo_col': 'asstact', 'colname': 'Customer', 'datasegtype': 'A'}, {'repo_col': 'recamount', 'datasegtype': 'B'}],"
				+ " 'srcentry': [{'blocknumber': 'B1'}, {'blocknumber': ''}, {'blocknumber': ''}, {'blocknumber': 'B1'}, {'blocknumber': 'B1'}]},"
				+ "{'number': 'S3', 'repo': 'ar_finarbill', 'datasegorg': 'org', 'colsentry': [{'repo_col': 'asstact', 'datasegtype': 'B', 'datactrlstrategy': '1'}]},"
				+ "{'number': 'S4', 'repo': 'ar_finarbill', 'colsentry': [{'repo_col': 'asstact'}], 'srcentry': [{'blocknumber': 'B1'}, {'blocknumber': 'B2'}]}]}");

		// There is one message per fault. The first B1 is not reported; only its repeats at rows 4
		// and 5 are.
		assertEquals(List.of("请填写“数据隔离组织”。",
				"“报表字段配置”第2行“Customer”字段只支持按“数据规则权限”隔离。",
				"请填写“报表字段配置”第[1,4]行“数据控制策略”字段。",
				"实体数据源配置分录第4行“数据块编码”重复，请检查后重新录入。",
				"实体数据源配置分录第5行“数据块编码”重复，请检查后重新录入。",
				"“报表字段配置”第1行“”字段只支持按“数据规则权限”隔离。"), messages(result));
		assertFalse(result.isSuccess());
		// Only one of the four configs is saved.
		assertEquals(1, result.getSuccessPkIds().size());
	}

	@Test
	void joinEntitySaveChecksMappingAndSql() {
		// J4's mapping has an empty name and two names the select does not expose. The alias
		// billno hides fbillno, and amount is never selected.
		OperationResult result = operate("{'entity': 'scmc_rpt_joinentity', 'key': 'save', 'rows': ["
				+ "{'number': 'J1'},"
				+ "{'number': 'J2', 'mapinfo_tag': '{\"srccol\":[\"fid\"]}', 'sqlinfo_tag': 'selec fid frm t'},"
				+ "{'number': 'J3', 'mapinfo_tag': '{\"srccol\":[\"fid\"]}', 'sqlinfo_tag': 'delete from t where fid = 1'},"
				+ "{'number': 'J4', 'mapinfo_tag': '{\"srccol\":[\"fid\",\"\",\"qty\",\"amount\",\"fbillno\"]}',"
				+ " 'sqlinfo_tag': 'select a.fid, a.fbillno as billno, sum(b.fqty) as qty from t_a a join t_b b on a.fid = b.fid group by a.fid, a.fbillno'},"
				+ "{'number': 'J5', 'mapinfo_tag': '{\"srccol\":[\"fid\",\"billno\"]}', 'sqlinfo_tag': 'select fid, fno as billno from t_a union select fid, fno from t_c'}]}");

		// The empty mapping name gives no message; only amount and fbillno are reported for J4.
		assertEquals(List.of("映射配置信息不能为空。", "SQL信息不能为空。", "SQL信息不能为空。", "SQL信息不能为空。",
				"SQL语句中不存在字段“amount”，请检查映射配置。", "SQL语句中不存在字段“fbillno”，请检查映射配置。"), messages(result));
		// J5 saves, because the union's first branch supplies both fid and billno.
		assertEquals(1, result.getSuccessPkIds().size());
	}
}
