/*
 * Builds fixed lists of built-in write-off plugins, one per extension interface, and wraps plugins
 * into PluginProxy objects keyed by an extension-point string. Each list method puts newly created
 * instances into an array on every call and hands that array to CommonUtils.getPlugins.
 * getPrepareKeyPlugins joins six of these groups into one list, while the end write-back and
 * main-field groups are reached only through their own methods. The proxy methods come in two
 * forms: one takes a caller's default plugin, the other takes only the interface class and key.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArOriginalWFRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArRevVerifyWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.BusRedBlueVerifyWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FiBOTPLinkMatcherNewPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FinArSaloutWfRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.MateralWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.PurOmReturnWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.PurOmWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.AgencyWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.ReturnAgencyWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.BOTPLinkMatcherNewPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.KITWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.KITWriteOffGeneratePlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.MdcOmCmpWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.MdcOminWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmFlowBillExtPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmReturnMatchPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmSupplierMatchPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurOmWfExtPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWriteOffDealSwapplCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RedBlueBeforeWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RevcfRedWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RevcfWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackMainBillPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackVerifyStatusPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteOffDealRecordDataCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.material.WriteOffDealCalMaterialPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderArWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsTeExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteBackPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.taxc.HxResultFormplugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.IncomeAndExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.MainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.MatchRulePlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatInInvoiceWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatInVoucherWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatOutInvoiceTaxWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatOutVoucherTaxWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatWfWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;

/**
 * 核销插件代理工厂类
 *
 */
public class DefaultStandardPluginFactory {

	/**
	 * 获取核销预处理相关插件，包括: <br/>
	 * 1、匹配规则 <br/>
	 * 2、过滤规则 <br/>
	 * 3、核销策略规则 <br/>
	 * 4、核销检查插件 <br/>
	 * 5、核销插件 <br/>
	 * 6、KDTX核销插件 <br/>
	 * @param wfMode 核销模式
	 * @return IWriteOffBasePlugin
	 */
	public static List<IWriteOffBasePlugin> getPrepareKeyPlugins(String wfMode) {
		// Groups are appended in a fixed order (match, filter, strategy, check, write-off, KDTX),
		// so anyone iterating the result meets them in that order; 16 is only the starting
		// capacity and the list grows past it, as the write-off array alone has 21 entries.
		List<IWriteOffBasePlugin> list = new ArrayList<>(16);
		list.addAll(DefaultStandardPluginFactory.getMatchPlugin());
		list.addAll(DefaultStandardPluginFactory.getFilterPlugin());
		list.addAll(DefaultStandardPluginFactory.getWriteOffStartegyPlugin());
		list.addAll(DefaultStandardPluginFactory.getWriteOffCheckPlugin());
		// Only the write-off group receives wfMode.
		list.addAll(DefaultStandardPluginFactory.getWriteOffPlugin(wfMode));
		// Some classes belong to several groups, for example BusRedBlueVerifyWriteOffPlugin in the
		// write-off group with wfMode and in the KDTX group with null; each group builds its own
		// instance, so the combined list may hold two objects of one class configured differently.
		list.addAll(DefaultStandardPluginFactory.getKDTXWfPlugin());
		return list;
	}

	/**
	 * 获取匹配规则插件
	 */
	public static List<IMatchPlugin> getMatchPlugin() {
		// Array order sets the order in which match plugins reach CommonUtils.getPlugins;
		// ArOriginalWFRecordWriteOffPlugin and FinArSaloutWfRecordWriteOffPlugin are also built
		// again, as separate objects, in the write-off group.
		return CommonUtils.getPlugins(new IMatchPlugin[] { new FiBOTPLinkMatcherNewPlugin(),
				new ArOriginalWFRecordWriteOffPlugin(), new BOTPLinkMatcherNewPlugin(),
				new FinArSaloutWfRecordWriteOffPlugin(), new MatchRulePlugin(), new PurOmReturnMatchPlugin(),
				new PurOmSupplierMatchPlugin() });
	}

	/**
	 * 获取扩展插件代理
	 */
	public static PluginProxy<IMatchPlugin> getMatchPluginProxy(IMatchPlugin defaultPlugin) {
		// Passes the caller's default plugin, the IMatchPlugin interface and this group's own key
		// to PluginProxy.create; each group in this class uses a different key, so proxies of
		// different groups are kept apart.
		return PluginProxy.create(defaultPlugin, IMatchPlugin.class, "SCMC_WRITEOFF_MATCH");
	}

	/**
	 * 获取过滤规则插件
	 */
	public static List<IFilterPlugin> getFilterPlugin() {
		// The built-in filter array is empty, so this group adds no built-in instances to
		// getPrepareKeyPlugins.
		return CommonUtils.getPlugins(new IFilterPlugin[] {});
	}

	/**
	 * 获取扩展插件代理
	 */
	public static PluginProxy<IFilterPlugin> getFilterPluginProxy(IFilterPlugin defaultPlugin) {
		// Even though the built-in filter list is empty, this proxy still receives a default
		// filter plugin chosen by the caller.
		return PluginProxy.create(defaultPlugin, IFilterPlugin.class, "SCMC_WRITEOFF_FILTER");
	}

	/**
	 * 获取核销策略插件
	 */
	public static List<IWriteOffStrategyPlugin> getWriteOffStartegyPlugin() {
		// Five strategy plugins, each created anew on every call and passed in this order.
		return CommonUtils.getPlugins(
				new IWriteOffStrategyPlugin[] { new CktsScqyWriteOffStrategy(), new CktsThreeBillWriteOffStrategy(),
						new MateralWriteOffStrategy(), new PurOmWriteOffStrategy(), new PurOmReturnWriteOffStrategy() });
	}

	/**
	 * 获取扩展插件代理
	 */
	public static PluginProxy<IWriteOffStrategyPlugin> getWriteOffStartegyPluginProxy() {
		// Takes no default plugin, unlike the match, filter, check, write-off and end write-back
		// proxies; only the interface class and key reach PluginProxy.create.
		return PluginProxy.create(IWriteOffStrategyPlugin.class, "SCMC_WRITEOFF_STRATEGY_PLUGIN");
	}

	/**
	 * 获取核销检查插件
	 */
	public static List<IWriteOffCheckPlugin> getWriteOffCheckPlugin() {
		// SalContractWriteOffPlugin, SalOrderWriteOffPlugin and SalOrderArWriteOffPlugin serve
		// both as check plugins here and as write-off plugins in getWriteOffPlugin, each time as a
		// new instance, so they appear twice in getPrepareKeyPlugins.
		return CommonUtils.getPlugins(new IWriteOffCheckPlugin[] { new CktsScqyWriteOffCheckPlugin(),
				new CktsThreeBillWriteOffCheckPlugin(), new SalContractWriteOffPlugin(), new SalOrderWriteOffPlugin(),
				new SalOrderArWriteOffPlugin(), new KITWriteOffCheckPlugin() });
	}

	/**
	 * 获取扩展插件代理
	 */
	public static PluginProxy<IWriteOffCheckPlugin> getWriteOffCheckPluginProxy(IWriteOffCheckPlugin defaultPlugin) {
		// Same pattern as the match proxy: the caller's default check plugin, the
		// IWriteOffCheckPlugin interface and a key distinct from the other groups.
		return PluginProxy.create(defaultPlugin, IWriteOffCheckPlugin.class, "SCMC_WRITEOFF_CHECK");
	}

	/**
	 * 获取核销插件
	 */
	public static List<IWriteOffPlugin> getWriteOffPlugin(String wfMode) {
		// wfMode reaches only ArRevVerifyWriteOffPlugin and BusRedBlueVerifyWriteOffPlugin; every
		// other entry is built without it. A null wfMode is handed on as is, just as
		// getKDTXWfPlugin itself passes null to BusRedBlueVerifyWriteOffPlugin.
		return CommonUtils.getPlugins(new IWriteOffPlugin[] { new AgencyWFPlugin(),
				new ArOriginalWFRecordWriteOffPlugin(), new ArRevVerifyWriteOffPlugin(wfMode),
				new BusRedBlueVerifyWriteOffPlugin(wfMode), new CktsThreeBillWriteOffPlugin(),
				new FinArSaloutWfRecordWriteOffPlugin(), new HxResultFormplugin(), new KITWriteOffGeneratePlugin(),
				new PurWriteOffInvokeCalPlugin(), new ReturnAgencyWFPlugin(), new SalContractWriteOffPlugin(),
				new SaleWriteOffInvokeCalPlugin(), new SalOrderWriteOffPlugin(), new SalOrderArWriteOffPlugin(),
				new TcvatWfWriteOffPlugin(), new WriteOffDealCalMaterialPlugin(), new WriteOffDealRecordDataCalPlugin(),
				new PurWriteOffDealSwapplCalPlugin(), new RedBlueBeforeWriteOffPlugin(), new PurOmWfExtPlugin(),
				new PurOmFlowBillExtPlugin()});
	}

	/**
	 * 获取扩展插件代理
	 */
	public static PluginProxy<IWriteOffPlugin> getWriteOffPluginProxy(IWriteOffPlugin defaultPlugin) {
		// Wraps whatever default write-off plugin the caller supplies; the instances built with
		// wfMode in getWriteOffPlugin are not passed in here.
		return PluginProxy.create(defaultPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
	}

	/**
	 * 获取KDTX核销插件
	 */
	public static List<IKdtxWfPlugin> getKDTXWfPlugin() {
		// BusRedBlueVerifyWriteOffPlugin is built here with a null mode, so a call to
		// getPrepareKeyPlugins("x") yields it twice: once with "x" from the write-off group and
		// once with null from this group.
		return CommonUtils.getPlugins(new IKdtxWfPlugin[] { new MdcOmCmpWriteBackBillByPlugin(),
				new MdcOminWriteBackBillByPlugin(), new RevcfRedWriteBackBillByPlugin(), new SctmWriteBackBillByPlugin(),
				new WriteBackBillByPlugin(), new WriteBackMainBillPlugin(),
				new BusRedBlueVerifyWriteOffPlugin(null) });
	}

	/**
	 * 获取扩展插件代理
	 */
	public static PluginProxy<IKdtxWfPlugin> getKDTXWfPluginProxy() {
		// Like the strategy proxy, this takes no default plugin; only the IKdtxWfPlugin interface
		// and key are passed.
		return PluginProxy.create(IKdtxWfPlugin.class, "SCMC_WRITEOFF_KDTX");
	}

	/**
	 * 获取核销结束回写插件
	 */
	public static List<IWfEndWriteBackPlugin> getWfEndWriteBackPlugin() {
		// Not included in getPrepareKeyPlugins, so code that needs end write-back plugins must
		// call this method directly; the two entries are created anew on each call.
		return CommonUtils.getPlugins(
				new IWfEndWriteBackPlugin[] { new WriteBackVerifyStatusPlugin(), new CktsThreeBillWriteBackPlugin() });
	}

	/**
	 * 获取扩展插件代理
	 */
	public static PluginProxy<IWfEndWriteBackPlugin> getWfEndWriteBackPluginProxy(IWfEndWriteBackPlugin defaultPlugin) {
		// Same two-part pattern as the other default-taking proxies: the caller's plugin, the
		// IWfEndWriteBackPlugin interface and this group's key.
		return PluginProxy.create(defaultPlugin, IWfEndWriteBackPlugin.class, "SCMC_WRITEOFF_END_BACK");
	}

	/**
	 * 获取核销主字段计算插件
	 */
	public static List<IWriteOffMainFieldCalPlugin> getWfMainFiledPlugin() {
		// Thirteen main-field plugins, likewise outside getPrepareKeyPlugins and reached only
		// through this method; array order sets their order when passed to CommonUtils.getPlugins.
		return CommonUtils.getPlugins(new IWriteOffMainFieldCalPlugin[] { new PurWfMainFieldPlugin(),
				new RevcfWfMainFieldPlugin(), new SalContractMainFieldPlugin(), new IncomeAndExportMainWriteOffPlugin(),
				new MainWriteOffPlugin(), new CktsThreeBillWfMainFieldPlugin(), new CktsScqyExportMainWriteOffPlugin(),
				new CktsTeExportMainWriteOffPlugin(), new TcvatWfMainFieldCalPlugin(),
				new TcvatInVoucherWfMainFieldCalPlugin(), new TcvatInInvoiceWfMainFieldCalPlugin(),
				new TcvatOutVoucherTaxWfMainFieldCalPlugin(), new TcvatOutInvoiceTaxWfMainFieldCalPlugin() });
	}

	/**
	 * 获取扩展插件代理
	 */
	public static PluginProxy<IWriteOffMainFieldCalPlugin> getWfMainFieldPluginProxy() {
		// Takes only the interface class and key, so no built-in main-field plugin is handed to
		// this proxy.
		return PluginProxy.create(IWriteOffMainFieldCalPlugin.class, "SCMC_WRITEOFF_MAIN_FIELD");
	}

}
