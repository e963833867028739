/*
 * Checks which plug-ins each write-off type is given and how the proxies of PluginFactory combine
 * default plug-ins with the extension registered through system properties. dispatch renders six
 * groups as one string separated by " | ". The match group is the factory list filtered by type
 * id. Strategy and kdtx come from WfPluginExtFactory, and check, write-off and end write-back come
 * from a DefaultWfPlugin. PurExt acts as the extension. The last test looks up main-field plug-ins
 * by field and configured bill row.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * Default dispatch: each write-off type gets exactly the standard plug-ins whose type ids include it, in list
 * order, then the extension plug-ins of its type.
 */
class DefaultWfPluginTest {

	/** An extension plug-in for HXLB_PUR and type 40001 that refuses every record, builds one SQL and ends the write-back. */
	public static class PurExt implements IWriteOffCheckPlugin, IWriteOffPlugin, IWfEndWriteBackPlugin {
		/**
		 * Serves HXLB_PUR and 40001 only, so the proxies of the other types tested here leave it
		 * out.
		 */
		@Override
		public Set<Long> getWriteOffTypeIds() {
			return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, 40001L);
		}

		@Override
		public boolean check(DynamicObject record) {
			// For a type PurExt serves, this refusal makes the check proxy return false.
			return false;
		}

		@Override
		public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> wfRecords) {
			// One statement under route "scm" with the record count as its parameter, so its route
			// shows in the proxy's key set.
			return Map.of("scm", Map.of("update ext", Collections.singletonList(new Object[] { wfRecords.size() })));
		}

		/**
		 * The body is empty. The proxy reports an end write-back for 40001 while this class is
		 * registered and stops once its property is cleared.
		 */
		@Override
		public void endWriteBack(String dbRouteKey, List<DynamicObject> records) {
		}
	}

	/**
	 * An empty list joins to "", which is why the expected strings contain empty segments such as
	 * " |  | ".
	 */
	private static String names(List<?> plugins) {
		return plugins.stream().map(p -> p.getClass().getSimpleName()).collect(Collectors.joining(","));
	}

	/**
	 * Keeps the plug-ins whose id sets contain the type, in list order.
	 */
	private static <T extends IWriteOffBasePlugin> String serving(List<T> plugins, Long typeId) {
		return names(plugins.stream().filter(p -> CommonUtils.isContain(p.getWriteOffTypeIds(), typeId)).collect(Collectors.toList()));
	}

	/**
	 * An unsaved type object with only its id set, wrapped into a config.
	 */
	private static WriteOffTypeConfig type(Long typeId) {
		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
		type.set("id", typeId);
		return WriteOffTypeConfig.build(type);
	}

	private static String dispatch(Long typeId) {
		DefaultWfPlugin plugin = new DefaultWfPlugin(typeId, "1");
		return String.join(" | ", serving(DefaultStandardPluginFactory.getMatchPlugin(), typeId),
				names(WfPluginExtFactory.execute(type(typeId))), names(plugin.getCheckPlugins()),
				names(plugin.getWriteOffPlugins()), names(WfPluginExtFactory.kdtxWfPlugin(typeId, null)), names(plugin.getEndWriteBackPlugins()));
	}

	@Test
	void eachTypeGetsItsStandardPluginsInListOrder() {
		// match | strategy | check | write-off | kdtx | end write-back
		assertEquals("BOTPLinkMatcherNewPlugin |  |  | PurWriteOffInvokeCalPlugin,WriteOffDealRecordDataCalPlugin,PurWriteOffDealSwapplCalPlugin,"
				+ "RedBlueBeforeWriteOffPlugin | WriteBackBillByPlugin | WriteBackVerifyStatusPlugin", dispatch(WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH));
		// For HXLB_SALE the check group is KITWriteOffCheckPlugin, and KITWriteOffGeneratePlugin
		// comes first among the write-off plug-ins.
		assertEquals("BOTPLinkMatcherNewPlugin |  | KITWriteOffCheckPlugin | KITWriteOffGeneratePlugin,SaleWriteOffInvokeCalPlugin,"
				+ "WriteOffDealRecordDataCalPlugin | WriteBackBillByPlugin | WriteBackVerifyStatusPlugin", dispatch(WriteOffTypeIdConst.HXLB_SALE));
		// HXLB_OS_PURIN has no check and no end write-back plug-in, so its string ends with an
		// empty segment.
		assertEquals("PurOmSupplierMatchPlugin | PurOmWriteOffStrategy |  | PurOmWfExtPlugin,PurOmFlowBillExtPlugin | "
				+ "MdcOmCmpWriteBackBillByPlugin,MdcOminWriteBackBillByPlugin,SctmWriteBackBillByPlugin | ", dispatch(WriteOffTypeIdConst.HXLB_OS_PURIN));
		assertEquals("MatchRulePlugin | CktsThreeBillWriteOffStrategy | CktsThreeBillWriteOffCheckPlugin | CktsThreeBillWriteOffPlugin,"
				+ "HxResultFormplugin |  | CktsThreeBillWriteBackPlugin", dispatch(WriteOffTypeIdConst.HXLB_WMQY_SDPP));
		// SalOrderArWriteOffPlugin appears both as the check and as the write-off plug-in.
		assertEquals(" |  | SalOrderArWriteOffPlugin | SalOrderArWriteOffPlugin |  | ", dispatch(WriteOffTypeIdConst.HXLB_QCYSKPP_ORDER));
		// BusRedBlueVerifyWriteOffPlugin appears both as the write-off and as the kdtx plug-in.
		assertEquals(" |  |  | BusRedBlueVerifyWriteOffPlugin | BusRedBlueVerifyWriteOffPlugin | ", dispatch(WriteOffTypeIdConst.HXLB_AP_BUSBILL_QTY));
	}

	@Test
	void proxiesRunTheDefaultPluginThenTheExtensionsOfTheirType() {
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'tdm_export_declaration', 'number': 'tdm_export_declaration'}]}"));
		// One entry row with entry id 40002 and qty 5, which the taxc SQL later carries as its
		// parameters.
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tcetr_wfrecord");
		DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
		row.set("billtype", "tdm_export_declaration");
		row.set("billentryid", 40002L);
		row.set("qty", new BigDecimal("5"));
		List<DynamicObject> records = Collections.singletonList(record);
		PluginFactory factory = new PluginFactory(null);
		// All three extension points name PurExt. The finally block clears them so they don't
		// reach other tests.
		System.setProperty("extplugin.SCMC_WRITEOFF_CHECK", PurExt.class.getName());
		System.setProperty("extplugin.SCMC_WRITEOFF_COMMON_PLUGIN", PurExt.class.getName());
		System.setProperty("extplugin.SCMC_WRITEOFF_END_BACK", PurExt.class.getName());
		try {
			assertFalse(factory.createCheckPluignProxy(type(40001L)).check(record));
			// PurExt doesn't serve HXLB_WMQY_SDPP, so only the default check runs, and it accepts
			// the record.
			assertTrue(factory.createCheckPluignProxy(type(WriteOffTypeIdConst.HXLB_WMQY_SDPP)).check(record));

			Map<String, Map<String, List<Object[]>>> sql = factory.createWriteOffPluginProxy(type(WriteOffTypeIdConst.HXLB_WMQY_SDPP)).buildBackSql(records);
			assertEquals(Set.of("taxc"), sql.keySet());
			// Expects the taxc parameters to be qty then entry id, rendered as [5,40002].
			Object[] params = sql.get("taxc").values().iterator().next().get(0);
			assertEquals("[5,40002]", JSON.toJSONString(params));
			// For HXLB_PUR the routes are exactly {scm}.
			assertEquals(Set.of("scm"), factory.createWriteOffPluginProxy(type(WriteOffTypeIdConst.HXLB_PUR)).buildBackSql(records).keySet());

			assertTrue(factory.createWfEndWriteBackPluginProxy(40001L, null).isEndWriteBack("scm"));
			assertFalse(factory.createWfEndWriteBackPluginProxy(WriteOffTypeIdConst.HXLB_QCYSKPP_ORDER, null).isEndWriteBack("scm"));
			System.clearProperty("extplugin.SCMC_WRITEOFF_END_BACK");
			// With the end-back property cleared, type 40001 has no end write-back left.
			assertFalse(factory.createWfEndWriteBackPluginProxy(40001L, null).isEndWriteBack("scm"));
			// HXLB_WMQY_SDPP keeps an end write-back on "taxc" without any extension.
			assertTrue(factory.createWfEndWriteBackPluginProxy(WriteOffTypeIdConst.HXLB_WMQY_SDPP, null).isEndWriteBack("taxc"));
		} finally {
			System.clearProperty("extplugin.SCMC_WRITEOFF_CHECK");
			System.clearProperty("extplugin.SCMC_WRITEOFF_COMMON_PLUGIN");
			System.clearProperty("extplugin.SCMC_WRITEOFF_END_BACK");
		}
	}

	@Test
	void mainFieldPluginIsPickedByFieldAndConfiguredBillRow() {
		// Bill row 40011 sets valuemethod C and names CktsThreeBillWfMainFieldPlugin by class
		// name.
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'rim_inv_special', 'number': 'rim_inv_special'}],"
				+ "'msmod_writeofftype': [{'id': 40010, 'writeoffbillentry': [{'id': 40011, 'writeoffbilltype': 'rim_inv_special',"
				+ "'wffieldsubentry': [{'valuemethod': 'C', 'wffieldplugin': 'kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWfMainFieldPlugin'}]}]}]}"));
		// Expects the plug-in for "qty" on row 40011, while "localamount" is refused with a
		// KDBizException.
		assertEquals("CktsThreeBillWfMainFieldPlugin", WfPluginExtFactory.getWfMainFiledPlugin("qty", 40011L).getClass().getSimpleName());
		assertThrows(KDBizException.class, () -> WfPluginExtFactory.getWfMainFiledPlugin("localamount", 40011L));
		// The class-name lookup lists the fields the plug-in needs: items.num and
		// items.detail_amount, the same names, without prefix, that the main-field test passes to
		// it.
		assertEquals(new ArrayList<>(List.of("items.num", "items.detail_amount")),
				WfPluginExtFactory.getWfMainFiledPlugin("kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWfMainFieldPlugin").calNeedFields());
	}
}
