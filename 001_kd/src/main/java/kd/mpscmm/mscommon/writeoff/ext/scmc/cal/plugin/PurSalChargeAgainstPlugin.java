/*
 * Hooks into the saving of charge-against (reversal) write-off records for purchase and sales.
 * Before saving, it copies the reversal date from the parameter map onto each reversal record.
 * After saving, unless the reversal type is ca_scm, it calls a red-blue verify service for AP or
 * AR bills. It then stores the record ids and the method name caCalService on the parameter and
 * passes it to the back-write-off plugin service. calDispatchService reads those ids back from the
 * parameter, finds the latest reversal date and, when integration config KC0001 is enabled, gets a
 * charge-off map from the cal service with record ids as string keys.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.ca.IChargeAgainstRecordPlugin;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;

/**
 * <h2>
 * 采购/销售冲销生成核销记录的插件
 * </h2>
 *
 */
public class PurSalChargeAgainstPlugin implements IChargeAgainstRecordPlugin {
	/**
	 * Bill entity keys that choose the red-blue verify service, the reversal type that skips
	 * external calls, and the plugin method name set on the parameter.
	 */
	private static final String AP_FINAPBILL = "ap_finapbill";
	private static final String AR_REVCFMBILL = "ar_revcfmbill";
	private static final String CA_SCM = "ca_scm";
	private static final String CA_CAL_SERVICE = "caCalService";
	private static final Log logger = LogFactory.getLog(PurSalChargeAgainstPlugin.class);

	/**
	 * 将冲销日期set到核销记录中
	 * @param ecParam
	 * @param caRecords
	 */
	@Override
	public void beginChargeAgainstRecordSave(BackWfParam ecParam, List<DynamicObject> caRecords) {
		Map<String, Object> paramMap = ecParam.getParamMap();
		// 冲销日期
		Object caDate = paramMap.get("caDate");
		logger.info("冲销核销记录保存前，获取冲销日期："+caDate);
		// A missing or non-Date caDate leaves every record's verifydate unchanged.
		if(caDate instanceof Date) {
			for(DynamicObject caRecord : caRecords) {
				caRecord.set("verifydate", caDate);
			}
		}
	}

	/**
	 * 核销记录保存后调用外部核算接口KDTX
	 * 冲销类型为ca_scm时直接返回不调用外部
	 * @param ecParam
	 * @param recordList
	 * @param caRecords
	 */
	@Override
	public void endRecordSave(BackWfParam ecParam, List<DynamicObject> recordList, List<DynamicObject> caRecords) {
		Map<String, Object> paramMap = ecParam.getParamMap();
		String caBillType = (String) paramMap.get("caBillType");
		String caType = (String) paramMap.get("caType");
		logger.info("冲销核销记录保存，执行的冲销类型："+caType);
		// For ca_scm nothing below runs: there is no red-blue verify call, no ids are set on the
		// parameter and there is no plugin service call.
		if(CA_SCM.equals(caType)) {
			return ;
		}
		Map<Object,Object> caBillIdMapping = (Map<Object,Object>) paramMap.get("caBillIdMapping");
		CommonParam commonParam = new CommonParam();
		Map<String,Object> map = new HashMap<>(8);
		map.put("billentitykey", caBillType);
		// A missing caBillIdMapping sends null lists; otherwise mains are the mapping's keys and
		// assts are its values.
		map.put("mains", caBillIdMapping == null ? null : new ArrayList<>(caBillIdMapping.keySet()));
		map.put("assts", caBillIdMapping == null ? null : new ArrayList<>(caBillIdMapping.values()));
		commonParam.put("verifymap", map);
		// Only ap_finapbill and ar_revcfmbill trigger a red-blue verify call; any other bill type
		// goes straight to the calculation step.
		if(AP_FINAPBILL.equals(caBillType)) {
			ECServiceHelper.execute("ca_redbuleverify", "redbuleverify", "fi", "ap", "fi", "ApWrittenOffRedBuleVerifyECService", commonParam);
		}
		if(AR_REVCFMBILL.equals(caBillType)) {			
			ECServiceHelper.execute("ca_redbuleverify", "redbuleverify", "fi", "ar", "fi", "ArWrittenOffRedBuleVerifyECService", commonParam);
		}
		logger.info("冲销后调用核算接口KDTX");
		//调用FI集成的核算kdtx接口
		//1.获取核销记录ID
		Set<Long> ids = recordList.stream().map(n -> (Long)n.getPkValue()).collect(Collectors.toSet());
		ecParam.setVerifyRecordIds(ids);
		//2.获取冲销记录ID
		List<Long> caIds = caRecords.stream().map(n -> (Long)n.getPkValue()).collect(Collectors.toList());
		ecParam.setRedVerifyRecordIds(caIds);
		//3.设置反写服务调用核销记录保存插件方法
		ecParam.setPluginMethodName(CA_CAL_SERVICE);
		//4.调用KDTX公共插件服务
		ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_plugin", "mpscmm", "mscommon",
				"BackWfPluginService", ecParam);
	}

    /**
     * 执行核算接口
     * @param ecParam
     * @return
     */
    public static Map<String,Long> calDispatchService(BackWfParam ecParam) {
    	logger.info("冲销核销记录调用核算接口");
		//1.获取核销记录ID
		Set<Long> verifyRecordIds = ecParam.getVerifyRecordIds();
		//2.获取冲销记录ID
		List<Long> redVerifyRecordIds = ecParam.getRedVerifyRecordIds();
		
		Map<String,Long> calMap = new HashMap<String,Long>(16);
		//获取冲销核销记录的最大冲销时间
		DynamicObjectCollection redVerifyRecords = QueryServiceHelper.query(ecParam.getBillNumber(), "verifydate", new QFilter[] {new QFilter("id","in",redVerifyRecordIds)});
		Date maxVerifyDate = null;
		for(DynamicObject redVerifyRecord : redVerifyRecords) {
			Date verifydate = redVerifyRecord.getDate("verifydate");
			//取最大值
			if(maxVerifyDate == null || (maxVerifyDate != null && verifydate != null && maxVerifyDate.before(verifydate))) {
				maxVerifyDate = verifydate;
			}
		}
		//校验有无启用FI对接中心/集成中心
		boolean systemCallParam = QueryServiceHelper.exists("sbs_intersystemcallconf", new QFilter[]{new QFilter("number", "=", "KC0001"), new QFilter("enable", "=", true)});
		logger.info("systemCallParam is " + systemCallParam);
		if (systemCallParam) {
			Map<String, Object> paramMap = ecParam.getParamMap();
			long start = System.currentTimeMillis();
			logger.info("verifyRecordIds is " + verifyRecordIds);
			// Passes the verify record ids, bizDate, bookDate and remark from the parameter map,
			// plus the latest reversal date found above.
			Map<Long, Long> calChargeOffMap = (Map) DispatchServiceHelper.invokeBizService("fi", "cal", "CalChargeOffService", "chargeOffWriteRecord", new Object[]{verifyRecordIds, paramMap.get("bizDate"), paramMap.get("bookDate"), maxVerifyDate, paramMap.get("remark")});
			logger.info("generateRedVerifyRecord calDispatchService consum time：" + (System.currentTimeMillis() - start) + "ms");
	        // Keys become strings, for example an entry 123→456 is stored as "123"→456.
	        for (Map.Entry<Long, Long> entry : calChargeOffMap.entrySet()) {
	            calMap.put(String.valueOf(entry.getKey()), entry.getValue());
	        }
		}
		
		return calMap;
	}
}
