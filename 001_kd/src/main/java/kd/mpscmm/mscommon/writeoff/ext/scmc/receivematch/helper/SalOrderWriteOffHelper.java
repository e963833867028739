/*
 * Turns write-off records into parameterized SQL that changes the prepaid and received totals of
 * sales contracts. buildOrderBackSql reads each record's first entry to find its sales order and
 * loads those orders in one query. It resolves a contract id from the first order line, then calls
 * bulidOrderBackSql once per record entry. The SQL text is the map key and each call appends a
 * parameter row, so repeated updates collect under one statement. The result sits under the "scm"
 * key, which is present even when nothing matched.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 订单核销和反核销帮助类
 */
public class SalOrderWriteOffHelper {
    private SalOrderWriteOffHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 构建反核销SQL
     *
     * @param conbillid 合同ID
     * @param curwfamount 核销金额
     * @param type type
     * @param sqlLists sqlLists
     * @return Map
     */
    public static Map<String, List<Object[]>> bulidOrderBackSql(Long conbillid, BigDecimal curwfamount, String type,
        Map<String, List<Object[]>> sqlLists) {
        // A null map is returned unchanged, so no rows are recorded.
        if (sqlLists == null) {
            return sqlLists;
        }
        StringBuilder preReceiptSql = new StringBuilder("update t_conm_salcontract_f set fprereceiptallamount = fprereceiptallamount ");
        // Only "subtract" lowers the totals; any other type, null included, adds.
        if ("subtract".equals(type)) {
            preReceiptSql.append(" - ");
        } else {
            preReceiptSql.append(" + ");
        }
        preReceiptSql.append(" ? where fid = ?;");
        List<Object[]> preReceiptParams = sqlLists.get(preReceiptSql.toString());
        if (preReceiptParams == null) {
            preReceiptParams = new ArrayList<>();
        }
        // Example: subtract with amount 100 and contract 5 adds row [100, 5] under the
        // "fprereceiptallamount - ?" statement, and the same row is added below under the
        // freceiptallamount statement.
        preReceiptParams.add(new Object[] {curwfamount, conbillid});
        sqlLists.put(preReceiptSql.toString(), preReceiptParams);

        StringBuilder receiptSql = new StringBuilder("update t_conm_salcontract_f set freceiptallamount = freceiptallamount ");
        if ("subtract".equals(type)) {
            receiptSql.append(" - ");
        } else {
            receiptSql.append(" + ");
        }
        receiptSql.append(" ? where fid = ?;");
        List<Object[]> receiptParams = sqlLists.get(receiptSql.toString());
        if (receiptParams == null) {
            receiptParams = new ArrayList<>();
        }
        receiptParams.add(new Object[] {curwfamount, conbillid});
        sqlLists.put(receiptSql.toString(), receiptParams);
        return sqlLists;
    }

    /**
     * 构建订单核销金额反写核销金额Sql
     *
     * @param records 业务单据
     * @param type type
     * @return Sql语句
     */
    public static Map<String, Map<String, List<Object[]>>> buildOrderBackSql(List<DynamicObject> records, String type) {
        // 核心方法:构建反写核销金额的Sql
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>(8);
        // The outer map was just created, so this lookup finds nothing and a fresh inner map is
        // made.
        Map<String, List<Object[]>> sqlLists = sqlListMaps.get("scm");
        if (sqlLists == null) {
            sqlLists = new HashMap<>(8);
        }
        // 解析单据,获取订单ID
        List<Long> orderIdList = new ArrayList<>(8);
        for (DynamicObject recordBill : records) {
            if (recordBill != null) {
                DynamicObjectCollection recordEntrys = recordBill.getDynamicObjectCollection("entry");
                if (recordEntrys != null && !recordEntrys.isEmpty()) {
                    // The whole record is tied to the order named by its first entry's billid.
                    orderIdList.add(recordEntrys.get(0).getLong("billid"));
                }
            }
        }
        if (orderIdList.isEmpty()) {
            sqlListMaps.put("scm", sqlLists);
            return sqlListMaps;
        }
        // All referenced orders are loaded in one query with only the fields read below. Records
        // whose order is not found are skipped later.
        DynamicObject[] orders = BusinessDataServiceHelper.load("sm_salorder",
            "id,billentry.conbillid,billentry.srcbillentity,billentry.srcbillid", new QFilter[] {
                new QFilter("id", "in", orderIdList)
            });
        Map<Long, DynamicObject> orderMap = new HashMap<>(8);
        for (DynamicObject order : orders) {
            orderMap.put(order.getLong("id"), order);
        }
        for (DynamicObject recordBill : records) {
            if (recordBill == null) {
                continue;
            }
            DynamicObjectCollection recordEntrys = recordBill.getDynamicObjectCollection("entry");
            if (recordEntrys == null || recordEntrys.isEmpty()) {
                continue;
            }
            Long orderID = recordEntrys.get(0).getLong("billid");
            DynamicObject order = orderMap.get(orderID);
            if (order == null) {
                continue;
            }
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("billentry");
            if (orderEntrys == null || orderEntrys.isEmpty()) {
                continue;
            }
            Long conbillid = orderEntrys.get(0).getLong("conbillid");
            // When the order line has no positive contract id, the source bill id is used instead,
            // but only if the source entity is the sales contract. Otherwise, or if that id is
            // also missing or not positive, the record adds no SQL.
            if (conbillid == null || conbillid <= 0) {
                if (!"conm_salcontract".equals(orderEntrys.get(0).getString("srcbillentity"))) {
                    continue;
                }
                conbillid = orderEntrys.get(0).getLong("srcbillid");
                if (conbillid == null || conbillid <= 0) {
                    continue;
                }
            }

            // Each entry of the record adds its own pair of rows with its curwfamount, all against
            // the same contract.
            for (DynamicObject recordEntry : recordEntrys) {
                BigDecimal curwfamount = recordEntry.getBigDecimal("curwfamount");
                sqlLists = bulidOrderBackSql(conbillid, curwfamount, type, sqlLists);
            }
        }
        sqlListMaps.put("scm", sqlLists);
        return sqlListMaps;
    }
}
