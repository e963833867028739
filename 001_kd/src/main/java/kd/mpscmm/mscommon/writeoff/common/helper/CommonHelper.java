/*
 * Shared helpers: new filters that match no row or every row by testing id for null, the key text
 * of a bill alias, and putting a user into the request context before eventual-consistency service
 * code runs.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销通用工具
 */
public class CommonHelper {

    /**
     * 不匹配任何数据的过滤条件（每次新建，调用方可再追加条件）
     */
    public static QFilter getEmptyFilter() {
        return new QFilter("id", "is null", null);
    }

    /**
     * 匹配全部数据的过滤条件（每次新建，调用方可再追加条件）
     */
    public static QFilter getAllFilter() {
        return new QFilter("id", "is not null", null);
    }

    /**
     * 核销单据别名的标识：别名的主键文本，与记录分组上的单据类型（String.valueOf(pk)）可比较
     *
     * @param wfBillAlias 核销单据别名，可为空
     * @return 标识，别名为空时为null
     */
    public static String getWfBillKey(DynamicObject wfBillAlias) {
        if (wfBillAlias == null) {
            return null;
        }
        // String.valueOf turns a Long key 123 into "123", the same text a record group's bill type
        // holds, so the two compare with equals.
        return String.valueOf(wfBillAlias.getPkValue());
    }

    /**
     * 最终一致服务执行前设置当前用户：没有登录用户（用户id为0）时以系统管理员（编码 administrator）执行；
     * 已有用户时不变
     */
    public static void setUserId() {
        RequestContext context = RequestContext.get();
        // Any positive id means a user is already set; only an id of 0 or less goes on to the
        // lookup.
        if (context.getCurrUserId() > 0L) {
            return;
        }
        DynamicObject admin = QueryServiceHelper.queryOne("bos_user", "id", new QFilter("number", "=", "administrator").toArray());
        // If no user with that number exists, the context is left unchanged.
        if (admin != null) {
            context.setCurrUserId(admin.getLong("id"));
        }
    }
}
