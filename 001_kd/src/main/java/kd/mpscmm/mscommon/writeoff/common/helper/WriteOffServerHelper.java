/*
 * Reads the iswriteoffplan switch from two parameter stores. Per organisation it reads
 * t_im_invdbparam on the scm route, and per write-off type it reads msmod_wf_dbparam through the
 * ORM. In both stores a value of "1", or "true" in any case, counts as enabled, and the matching
 * ids are returned as Longs.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销方案（按组织启用的核销计划）查询
 */
public class WriteOffServerHelper {

    private static final String PLAN_KEY = "iswriteoffplan";

    /**
     * 启用核销方案的组织：单据的组织及全局参数（组织id为0）中，业务参数 iswriteoffplan 为启用（"1"/"true"）的组织id。
     * 结果含0L时表示全部组织都启用，不必再按组织判断。
     *
     * @param bills 单据，取其组织字段 org
     * @return 组织id集合
     */
    public static Set<Object> getWFPlanOrgSet(DynamicObject[] bills) {
        List<Object> orgIds = new ArrayList<>(16);
        // The global row with org id 0 is always queried, so the placeholder list is never empty.
        orgIds.add(0L);
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            // Bills without an org are skipped, and repeated orgs are queried once. For example,
            // two bills of org 100 give ids [0, 100], "in (?,?)" and parameters [iswriteoffplan,
            // 0, 100].
            if (org != null && !orgIds.contains(org.getPkValue())) {
                orgIds.add(org.getPkValue());
            }
        }
        // The key goes first to match the placeholder order of the SQL.
        List<Object> params = new ArrayList<>(orgIds.size() + 1);
        params.add(PLAN_KEY);
        params.addAll(orgIds);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select forgid, fvalue from t_im_invdbparam where fkey = ? and forgid in ("
                + String.join(",", Collections.nCopies(orgIds.size(), "?")) + ")", params.toArray());
        Set<Object> planOrgIds = new HashSet<>(16);
        try (DataSet paramSet = DB.queryDataSet("WriteOffServerHelper", new DBRoute("scm"), sqlBuilder)) {
            for (Row param : paramSet) {
                if (isEnable(param.getString("fvalue"))) {
                    planOrgIds.add(param.getLong("forgid"));
                }
            }
        }
        return planOrgIds;
    }

    /**
     * 勾选了核销方案的核销类别：核销参数（msmod_wf_dbparam）中 iswriteoffplan 为启用的核销类别id
     */
    public static Collection<Long> getAllWFPlanType() {
        Set<Long> wfTypeIds = new HashSet<>(16);
        QFilter filter = new QFilter("key", "=", PLAN_KEY);
        try (DataSet paramSet = QueryServiceHelper.queryDataSet(WriteOffServerHelper.class.getName(), "msmod_wf_dbparam",
                "writeofftype, value", filter.toArray(), null)) {
            for (Row param : paramSet) {
                if (isEnable(param.getString("value"))) {
                    wfTypeIds.add(param.getLong("writeofftype"));
                }
            }
        }
        return wfTypeIds;
    }

    /**
     * 组织是否启用核销方案
     *
     * @param orgIdSet 启用核销方案的组织，见 {@link #getWFPlanOrgSet(DynamicObject[])}
     * @param orgId 组织id
     */
    public static boolean isWriteOffPlan(Set<Object> orgIdSet, Long orgId) {
        // Membership is exact, so the 0L global entry matches only when orgId is 0.
        return orgIdSet.contains(orgId);
    }

    private static boolean isEnable(String value) {
        // A null value counts as not enabled.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
