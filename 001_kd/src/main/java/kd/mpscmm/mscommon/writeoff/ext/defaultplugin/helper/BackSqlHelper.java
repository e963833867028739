/*
 * Builds and runs batched UPDATE statements that add or subtract write-off quantities on a bill
 * header or entry table. updateSql maps field names to columns through cached entity metadata.
 * buildRowSql fills one parameter array per record row in placeholder order, add files those
 * arrays under route and SQL text, and execute runs each SQL as one batch on its route.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.WfRecordRowHelper.RecordRow;

/**
 * 反写单据的SQL：表名、主键列和字段列都取自单据（或其分录）的元数据；
 * SQL按 路由 -> SQL -> 参数 汇总，与核销反写SQL的格式一致。
 */
public class BackSqlHelper {

    /**
     * update 表 set 列1 = 列1 + ?, 列2 = 列2 - ? where 主键列 = ?
     *
     * @param billType       单据标识
     * @param entryKey       分录标识，单据头字段为null
     * @param addFields      增加核销数的字段
     * @param subtractFields 减少核销数的字段
     */
    public static String updateSql(String billType, String entryKey, String[] addFields, String[] subtractFields) {
        EntityType bill = EntityMetadataCache.getDataEntityType(billType);
        // entryKey must name an entity of the bill; otherwise entity is null and the next line
        // throws.
        EntityType entity = entryKey == null ? bill : bill.getAllEntities().get(entryKey);
        StringBuilder sql = new StringBuilder("update ").append(entity.getAlias()).append(" set ");
        String sep = "";
        for (String field : addFields) {
            // Each field must exist on the entity, since its column alias is read directly. Add
            // field a and subtract field b give update T set A = A + ?, B = B - ? where PK = ?,
            // with T, A, B and PK the aliases.
            String column = entity.findProperty(field).getAlias();
            sql.append(sep).append(column).append(" = ").append(column).append(" + ?");
            sep = ", ";
        }
        for (String field : subtractFields) {
            String column = entity.findProperty(field).getAlias();
            sql.append(sep).append(column).append(" = ").append(column).append(" - ?");
            sep = ", ";
        }
        return sql.append(" where ").append(entity.getPrimaryKey().getAlias()).append(" = ?").toString();
    }

    public static void add(Map<String, Map<String, List<Object[]>>> sqlMap, String route, String sql, Object... params) {
        // Creates the route and SQL levels as needed and appends params as one batch row.
        MapUtils.mapGetListValue(MapUtils.mapGetMapValue(sqlMap, route), sql).add(params);
    }

    /**
     * 记录中该单据的每一行按核销数反写：分录字段按分录行id，单据头字段按单据id
     *
     * @param sign 1 核销，-1 反核销
     */
    public static Map<String, Map<String, List<Object[]>>> buildRowSql(List<RecordRow> rows, String route, String billType,
            String entryKey, String[] addFields, String[] subtractFields, int sign) {
        Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(4);
        // No rows means no metadata lookup and an empty map.
        if (rows.isEmpty()) {
            return sqlMap;
        }
        String sql = updateSql(billType, entryKey, addFields, subtractFields);
        for (RecordRow row : rows) {
            // Signed once per row and used for every field. Number 5 with sign -1 gives -5, so add
            // fields drop by 5 and subtract fields rise by 5.
            BigDecimal number = row.getNumber().multiply(BigDecimal.valueOf(sign));
            List<Object> params = new ArrayList<>(addFields.length + subtractFields.length + 1);
            for (int i = 0; i < addFields.length + subtractFields.length; i++) {
                params.add(number);
            }
            // The last parameter fills the where placeholder: the bill id for header fields, the
            // entry row id for entry fields.
            params.add(entryKey == null ? row.getBillId() : row.getBillEntryId());
            add(sqlMap, route, sql, params.toArray());
        }
        return sqlMap;
    }

    /**
     * 在各路由执行SQL
     */
    public static void execute(Map<String, Map<String, List<Object[]>>> sqlMap) {
        for (Map.Entry<String, Map<String, List<Object[]>>> route : sqlMap.entrySet()) {
            for (Map.Entry<String, List<Object[]>> sql : route.getValue().entrySet()) {
                // All parameter arrays of one SQL go in a single batch on the route named by the
                // map key.
                DB.executeBatch(new DBRoute(route.getKey()), sql.getKey(), sql.getValue());
            }
        }
    }
}
