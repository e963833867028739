/*
 * After sales write-off records are generated, collects their ids. It then calls the cal service
 * CalBizService.doService once with the SALEWRITEOFF action, the id set and the records' entity
 * name.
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
 * <h2>销售核销记录生成后调用核算服务</h2>
 * 采购版为 PurWriteOffInvokeCalPlugin；记录实体取核销记录自身的实体。
 */
public class SaleWriteOffInvokeCalPlugin implements IWriteOffPlugin {
	private static final Log logger = LogFactory.getLog(SaleWriteOffInvokeCalPlugin.class);

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
	}

	@Override
	public void afterWfRecordStrategy(List<DynamicObject> records) {
		// No records means no service call at all.
		if (records == null || records.isEmpty()) {
			return;
		}
		final Set<Long> ids = new HashSet<>(16);
		for (final DynamicObject record : records) {
			// The set drops duplicate ids, so each record id is sent once.
			ids.add(record.getLong("id"));
		}
		logger.info("销售核销调用核算服务：" + ids);
		// The entity name is taken from the first record only, so the batch is expected to share
		// one entity type. The second argument is passed as null.
		DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
				new Object[] { this.getCalActionName(), null, ids, records.get(0).getDataEntityType().getName() });
	}

	private Object getCalActionName() {
		return "SALEWRITEOFF";
	}
}
