/*
 * Builds write-off configuration objects from rows of one JSON resource, loaded once for the whole
 * class, and checks what each exposes. That covers a type config with its bill rows, main-field
 * plugins and push rules, and a scheme, record mapping and record group tied together by
 * WriteOffConfigManager. It also covers WriteOffParamManager values from two parameter tables,
 * including the fallback for blank values.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * The write-off configuration model, loaded from config rows: a red-blue sales outbound type, its scheme,
 * match rule, record mapping and group, and the system parameters.
 */
class WriteOffConfigTest {

	@BeforeAll
	static void data() throws IOException {
		try (InputStream in = WriteOffConfigTest.class.getResourceAsStream("/writeoff-config.json")) {
			// OrderedField keeps each JSON object's keys in file order when fastjson parses it.
			Launcher.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
		}
	}

	@Test
	void typeConfigReadsItsBillRowsAndMainFields() {
		WriteOffTypeConfig type = WriteOffTypeConfig.buildById(201L);
		assertEquals(WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN, type.getWfRecordTemplateEnum());
		assertEquals(List.of("101", "102"), type.getBillConfigs().stream().map(WriteOffBillConfig::getBillAlias).toList());
		WriteOffBillConfig red = type.getBillConf("101");
		assertEquals("billno like 'R%'", red.getCondition());
		assertEquals("billentry.id", red.getWfCalcFieldIdName());
		BillBotpConfig botp = red.getBillBotpConfigs().get(0);
		assertEquals("102", botp.getTargetBillAlias());

		// Both plugins are evaluated on the same first row below and give different values, 5 and
		// 60.
		IWriteOffMainFieldCalPlugin byField = red.getWriteOffColumnConfig().mainFieldCalClass();
		IWriteOffMainFieldCalPlugin byFormula = type.getBillConf("102").getWriteOffColumnConfig().mainFieldCalClass();
		// The select list comes from the second plugin's entry and needed fields; billentry.id is
		// added in front and used as the sort, so get(0) is always the first entry row.
		String select = BillFieldInfoManager.buildSelectField("im_saloutbill", byFormula.mainFieldEntry(), byFormula.calNeedFields());
		DynamicObjectCollection rows = QueryServiceHelper.query("im_saloutbill", "billentry.id," + select, null, "billentry.id");
		// compareTo ignores scale, so a result such as 5.00 still counts as equal to 5.
		assertEquals(0, new BigDecimal("5").compareTo(byField.mainFieldCal(rows.get(0))));
		assertEquals(0, new BigDecimal("60").compareTo(byFormula.mainFieldCal(rows.get(0))));
	}

	@Test
	void schemeMappingAndGroupLoadIntoTheManager() {
		SchemeConfig scheme = SchemeConfig.build(BusinessDataServiceHelper.loadSingle(501L, "msmod_scheme"));
		assertEquals(401L, scheme.getMatchRuleId());
		// The sort configs come back as 102 then 101, the reverse of the aliases' numeric order.
		assertEquals(List.of("102", "101"), scheme.getBillSortConfigs().stream().map(BillSortConfig::getSortBillTypeKey).toList());
		RecordMappingConfig mapping = RecordMappingConfig.build(BusinessDataServiceHelper.loadSingle(301L, "sbs_billfieldmapping"));
		assertEquals("billentry.material", mapping.getColumnsByTargetCol("entry.material").getSourceColumn());
		assertEquals("qty * 2", mapping.getColumnsByTargetCol("entry.qty").getExpression());
		// A column with no expression reads back as an empty string, not null.
		assertEquals("", mapping.getColumnsByTargetCol("entry.billno").getExpression());

		WriteOffConfigManager manager = new WriteOffConfigManager(new WriteOffExecuteContext());
		manager.addWriteOffTypeConfig(WriteOffTypeConfig.buildById(201L));
		manager.addRecordMappingConfig(mapping);
		manager.addRecordGroupConfig(RecordGroupConfig.build(BusinessDataServiceHelper.loadSingle(601L, "msmod_wfrecordgroup")));
		// The group was built from row 601 yet is fetched by 201, the write-off type ID, so the
		// manager files groups by type.
		RecordGroupConfig group = manager.getRecordGroupConfigById(201L);
		// Called after the type and the mapping were added, since the bound source fields,
		// billentry.material and id, come through the manager passed in.
		group.bindRecordSrcFiedConfigs(manager, 201L);
		assertEquals(List.of("billentry.material", "id"), group.getRecordGroupColumnConfigs().stream().map(RecordGroupColumnConfig::getSrcField).toList());
		// An unknown scheme ID throws KDBizException instead of returning null.
		assertThrows(KDBizException.class, () -> manager.getSchemeConfigById(999L, 201L));
	}

	@Test
	void parametersComeFromBothParameterTables() {
		// The blank rows loaded below are checked through a second create, not through this
		// instance.
		WriteOffParamManager params = WriteOffParamManager.create();
		assertEquals(300, params.getMaxHandleBillSize());
		assertEquals(Set.of(201L), params.getMergeAutoBillTypes());
		assertEquals(200, params.getWfManualTopQuery(201L));
		assertTrue(params.isBreakPlugin(201L, "DefaultUnWfPlugin", "check"));

		// parameters stored empty fall back to their defaults
		Launcher.load(JSON.parseObject("{'im_invdbparam': [{'id': 957, 'org': 0, 'key': 'wf_maxquerysize', 'value': ''}],"
				+ "'msmod_wf_dbparam': [{'id': 904, 'writeofftype': 201, 'key': 'wfmanualtopquery', 'value': ''}]}"));
		// The finally block deletes both added rows, so the other tests of this class, which share
		// the data loaded once, keep seeing the stored values.
		try {
			params = WriteOffParamManager.create();
			assertEquals(10000, params.getMaxQuerySize());
			assertEquals(200, params.getWfManualTopQuery(201L));
		} finally {
			DeleteServiceHelper.delete("im_invdbparam", new Object[] { 957L });
			DeleteServiceHelper.delete("msmod_wf_dbparam", new Object[] { 904L });
		}
	}
}
