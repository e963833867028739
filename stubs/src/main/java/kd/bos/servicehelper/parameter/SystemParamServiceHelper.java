// Stand-in for the host platform: application parameters. A parameter value is a bos_appparameter row (application,
// organisation, key, value); the organisation's own row wins over the application-wide row (organisation 0).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

	/** The value of the parameter, or null where neither the organisation nor the application sets it. */
	public static Object loadAppParameterFromCache(AppParam param, String key) {
		long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
		DynamicObjectCollection rows = QueryServiceHelper.query("bos_appparameter", "org,paramvalue",
				new QFilter("app", "=", param.getAppId()).and("paramkey", "=", key).and("org", "in", new Long[] { orgId, 0L }).toArray());
		Object appWide = null;
		for (DynamicObject row : rows) {
			if (row.getLong("org") == orgId) {
				return row.get("paramvalue");
			}
			appWide = row.get("paramvalue");
		}
		return appWide;
	}
}
