/*
 * Checks which reverse write-off plug-ins the factories return for a write-off type, and how many
 * times the common reverse extension is built. The first test compares the plug-in lists before
 * and after a "breakplugin" parameter is loaded. That parameter only takes effect through a
 * factory that has been given a WriteOffParamManager. The second test names CountedPlugin through
 * a system property, runs three factory steps of one type and counts how often the plug-in is
 * constructed.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * Reverse dispatch: a write-off type gets exactly the reverse plug-ins whose type ids include it, in list order,
 * less those its "breakplugin" parameter switches off.
 */
class UnWfPluginDispatchTest {

	/**
	 * Reduces plug-ins to their simple class names, so that both the membership and the order of a
	 * factory's result can be compared as a list of strings.
	 */
	private static List<String> names(List<?> plugins) {
		return plugins.stream().map(p -> p.getClass().getSimpleName()).collect(Collectors.toList());
	}

	@Test
	void eachTypeGetsItsOwnReversePluginsInListOrder() {
		assertEquals(List.of("ReMdcOminWriteBackBillByPlugin", "ReMdcOmCmpWriteBackBillByPlugin", "SctmUnWriteBackBillByPlugin"),
				names(new UnWfPluginExtFactory().kdtxBackWfPlugin(WriteOffTypeIdConst.HXLB_OS_PURIN)));
		assertEquals(List.of("CktsThreeBillUnWfWriteBackPlugin"), names(UnWfPluginFactory.getAllEndWriteBackPlugins(WriteOffTypeIdConst.HXLB_WMQY_SDPP)));

		// The value takes the form "ClassName@method", so this entry switches off one plug-in for
		// the kdtxBackWfPlugin call only.
		Launcher.load(JSON.parseObject("{'msmod_wf_dbparam': [{'id': 50601, 'writeofftype': " + WriteOffTypeIdConst.HXLB_OS_PURIN
				+ ", 'key': 'breakplugin', 'value': 'ReMdcOmCmpWriteBackBillByPlugin@kdtxBackWfPlugin'}]}"));
		// The parameter is read only through the manager set here; the earlier call at the top of
		// the test has no manager and still returns all three plug-ins.
		assertEquals(List.of("ReMdcOminWriteBackBillByPlugin", "SctmUnWriteBackBillByPlugin"), names(new UnWfPluginExtFactory()
				.setWriteOffParamManager(WriteOffParamManager.create()).kdtxBackWfPlugin(WriteOffTypeIdConst.HXLB_OS_PURIN)));
	}

	@Test
	void theStepsOfATypeShareOneCommonProxy() {
		Launcher.load(JSON.parseObject("{'msmod_writeofftype': [{'id': 50701, 'writeofftype': 'A'}]}"));
		WriteOffTypeConfig typeConfig = WriteOffTypeConfig.buildById(50701L);
		UnWfPluginExtFactory factory = new UnWfPluginExtFactory();
		// The property must be set before the three steps run and is cleared in finally, so later
		// tests never see the counting extension even if a step throws.
		System.setProperty("extplugin.SCMC_UNWRITEOFF_COMMON", CountedPlugin.class.getName());
		try {
			factory.beforeWfRecordDelete(List.of(), 50701L, true);
			factory.beforeBackWriteOff(null, typeConfig);
			factory.buildBackSql(List.of(), typeConfig);
		} finally {
			System.clearProperty("extplugin.SCMC_UNWRITEOFF_COMMON");
		}
		// One construction across three separate steps means the factory builds the common
		// extension once and reuses it within a type.
		assertEquals(1, CountedPlugin.made);
	}

	/** An extension of the common reverse steps that counts how often it is made. */
	public static class CountedPlugin implements IUnWriteOffPlugin {
		/**
		 * Static counter raised by each constructor call; it is not reset between tests.
		 */
		static int made;

		public CountedPlugin() {
			made++;
		}

		@Override
		public Set<Long> getWriteOffTypeIds() {
			return Set.of(50701L);
		}
	}
}
