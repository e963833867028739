/*
 * Registers for the two three-bill write-off types and exposes two static readers of export-rebate
 * settings used by CktsScqyWriteOffCheckPlugin. The first is an organization app-parameter lookup;
 * the second is a date-effective assist-parameter query.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * 出口报关单、进项发票、销项发票三单核销校验插件，并提供三单核销用到的出口退税参数
 */
public class CktsThreeBillWriteOffCheckPlugin implements IWriteOffCheckPlugin {

	private static final Log logger = LogFactory.getLog(CktsThreeBillWriteOffCheckPlugin.class);

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP, WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP);
	}

	/**
	 * 读取组织的应用参数，组织未设置时取应用级参数
	 *
	 * @param appNumber 应用，如 tcetr（出口退税）
	 * @param key       参数标识，如 hhcbkz（换汇成本控制）
	 * @param orgId     组织
	 * @return 参数值，未设置时为null
	 */
	public static String getZeroDeclareParameter(String appNumber, String key, Long orgId) {
		AppParam appParam = new AppParam();
		appParam.setAppId(appNumber);
		appParam.setOrgId(orgId);
		// Read through the platform's parameter cache; any non-null value is returned in its
		// toString form.
		Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
		return value == null ? null : value.toString();
	}

	/**
	 * 查询在指定日期生效的出口退税辅助参数值，按生效日期从近到远排列
	 *
	 * @param number 参数编码，如 hhcbsx（换汇成本上限）
	 * @param name   参数名称，用于日志
	 * @param date   生效日期
	 * @return 参数值列表，没有生效的参数时为空
	 */
	public static List<String> queryAssistParams(String number, String name, Date date) {
		// Only enabled rows whose effect date is on or before the given date qualify.
		QFilter filter = new QFilter("number", "=", number).and("enable", "=", true).and("effectdate", "<=", date);
		// Rows with no expiry and rows expiring on or after the date both count; this filter and
		// the one above are passed together as a filter array.
		QFilter expiry = new QFilter("expirydate", "is null", null).or("expirydate", ">=", date);
		// Only the value strings are kept, newest effect date first, so callers that take element
		// 0 get the latest setting.
		List<String> values = QueryServiceHelper.query("tcetr_assistparam", "value,effectdate", new QFilter[] { filter, expiry }, "effectdate desc")
				.stream().map(row -> row.getString("value")).collect(Collectors.toList());
		logger.info(String.format("logflag:assist param %s(%s) at %s: %s", name, number, date, values));
		return values;
	}
}
