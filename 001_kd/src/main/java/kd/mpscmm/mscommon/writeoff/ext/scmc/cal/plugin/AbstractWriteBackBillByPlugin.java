/*
 * Base class for KDTX plugins that write write-off quantities back to other bills. Subclasses
 * supply targets, each naming a bill, an entry key, a database route, and the fields to add or
 * subtract. writeBack builds row SQL for every target from the records' rows of that bill into one
 * map, then executes it all in one call.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.BackSqlHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 在最终一致性（KDTX）中按核销记录反写单据的插件基类：记录中目标单据的每一行，
 * 按该行核销数增加、减少目标单据行（或单据头）上的字段。
 */
public abstract class AbstractWriteBackBillByPlugin implements IKdtxWfPlugin {

	private static final Log logger = LogFactory.getLog(AbstractWriteBackBillByPlugin.class);

	/**
	 * 反写目标：单据、分录（单据头为null）、数据库路由、增加的字段、减少的字段
	 */
	protected static class Target {
		/**
		 * Bill entity number; also selects which record rows apply to this target.
		 */
		final String billType;
		/**
		 * Entry to update; null means the bill header.
		 */
		final String entryKey;
		final String route;
		final String[] addFields;
		final String[] subtractFields;

		protected Target(String billType, String entryKey, String route, String[] addFields, String[] subtractFields) {
			this.billType = billType;
			this.entryKey = entryKey;
			this.route = route;
			this.addFields = addFields;
			this.subtractFields = subtractFields;
		}
	}

	/**
	 * Read on every writeBack call; targets are processed in list order.
	 */
	protected abstract List<Target> getTargets();

	@Override
	public void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> param) {
		// The KDTX hook always passes sign 1; writeBack is protected, so a subclass can call it
		// with -1 to reverse.
		writeBack(records, 1);
	}

	/**
	 * 按记录反写各目标单据
	 *
	 * @param sign 1 核销，-1 反核销
	 */
	protected void writeBack(List<DynamicObject> records, int sign) {
		// Every target's SQL is merged into this one map by CommonUtils.buildSqlMap.
		Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(4);
		for (Target target : getTargets()) {
			CommonUtils.buildSqlMap(sqlMap, BackSqlHelper.buildRowSql(WfRecordRowHelper.getRows(records, target.billType),
					target.route, target.billType, target.entryKey, target.addFields, target.subtractFields, sign));
		}
		logger.info(getClass().getSimpleName() + "反写单据：" + sqlMap.keySet());
		// Execution happens once, after SQL for all targets has been built.
		BackSqlHelper.execute(sqlMap);
	}
}
