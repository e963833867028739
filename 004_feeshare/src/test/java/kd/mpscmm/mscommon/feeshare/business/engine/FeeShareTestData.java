package kd.mpscmm.mscommon.feeshare.business.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/**
 * Fee-share configuration of the tests (feeshare.json): type ACTFEE (id HXLB_ACTUALFEE_SHARE) shares a fee payable
 * row over the cost rows of its material by quantity, converting the cost rows to CNY; type 80401 shares a business
 * payable row against the quantity of the purchase inbound of the cost record. Saving the scheme sets registers
 * FeeShareOp (audit) and BackFeeShareOp (unaudit) on the payables.
 */
final class FeeShareTestData {

    static final long ACTFEE = WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE;

    private FeeShareTestData() {
    }

    static void load() throws IOException {
        try (InputStream in = FeeShareTestData.class.getResourceAsStream("/feeshare.json")) {
            Launcher.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        }
        assertTrue(operate("{'entity': 'msmod_schemeset', 'key': 'save', 'rows': [{'id': 80171, 'enable': true, 'writeofftype': " + ACTFEE
                + ", 'msmod_scheme_bill': [{'writeoffbill': 80101, 'writeoffop': 'audit', 'rewriteoffop': 'unaudit'}]},"
                + " {'id': 80471, 'enable': true, 'writeofftype': 80401, 'msmod_scheme_bill': [{'writeoffbill': 80103, 'writeoffop': 'audit'}]}]}").isSuccess());
    }

    static OperationResult operate(String op) {
        return Launcher.operate(JSON.parseObject(op));
    }

    /** Rows (bill entity:entry id:qty[:share amount of a cost row]) of the records holding the bill. */
    static List<String> recordRows(long billId) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_feeshare_newrecord", "id", new QFilter[] { new QFilter("entry.billid", "=", billId) })) {
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                rows.add(row.getDynamicObject("billtype").getPkValue() + ":" + row.getLong("billentryid") + ":" + plain(row.getBigDecimal("qty"))
                        + (row.getBoolean("ismianbill") ? "" : ":" + plain(row.getBigDecimal("shareamount"))));
            }
        }
        return rows;
    }

    /** The fee-share log of a type for a bill: error type, then the message when there is one. */
    static String log(long typeId, long billId) {
        DynamicObject log = QueryServiceHelper.queryOne("msmod_wf_nlog", "errortype, executeinfo",
                new QFilter[] { new QFilter("wftype", "=", typeId), new QFilter("srcbillid", "=", String.valueOf(billId)) });
        return log.getString("errortype") + (log.getString("executeinfo") == null ? "" : " " + log.getString("executeinfo"));
    }

    static void assertValue(String expected, String entity, String field, long entryId) {
        String entry = field.substring(0, field.indexOf('.'));
        BigDecimal value = QueryServiceHelper.queryOne(entity, field, new QFilter[] { new QFilter(entry + ".id", "=", entryId) }).getBigDecimal(field);
        assertEquals(0, new BigDecimal(expected).compareTo(value), entity + " " + entryId + " " + value);
    }

    /** Snapshot quantities (entry id:qty) of a fee row. */
    static List<String> snapshots(long entryId) {
        List<String> snapshots = new ArrayList<>();
        for (DynamicObject sp : QueryServiceHelper.query("msmod_wf_sp", "verifyqty", new QFilter[] { new QFilter("verifybilleid", "=", entryId) })) {
            snapshots.add(entryId + ":" + plain(sp.getBigDecimal("verifyqty")));
        }
        return snapshots;
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
