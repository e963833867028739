/*
 * After write-off records of six purchase and outsourcing types are generated, sends their ids to
 * the cal business service with action PURWRITEOFF and entity key ap_verifyrecord.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * <h2>采购核销记录生成后调用核算服务</h2>
 *
 */
public class PurWriteOffInvokeCalPlugin implements IWriteOffPlugin {
	private static final Log logger = LogFactory.getLog(PurWriteOffInvokeCalPlugin.class);
	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH,
				WriteOffTypeIdConst.HXLB_OM_PUR, WriteOffTypeIdConst.HXLB_PUR_OM_RED,WriteOffTypeIdConst.HXLB_SIMPLE_OM, WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED);
	}
	
	@Override
	public void afterWfRecordStrategy(List<DynamicObject> records) {
		// No service call is made for a null or empty list.
		if(records==null || records.isEmpty()) return;
		// The ids go into a set, so a duplicate id is sent only once.
		final Set<Long> ids = new HashSet<>(16);
		for (final DynamicObject record : records) {
			ids.add(record.getLong("id"));
		}
		logger.info("采购核销调用核算服务："+ids);
		// The return value is ignored; only an exception from the call affects the caller.
		DispatchServiceHelper.invokeBizService("fi", "cal","CalBizService",
				"doService", new Object[] {this.getCalActionName(),null,ids,"ap_verifyrecord"});

	}
	
	private Object getCalActionName() {
		return "PURWRITEOFF";
	}
	
}
