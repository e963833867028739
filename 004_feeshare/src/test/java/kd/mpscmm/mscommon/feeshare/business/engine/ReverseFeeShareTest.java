package kd.mpscmm.mscommon.feeshare.business.engine;

import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.ACTFEE;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.assertValue;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.operate;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.recordRows;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.snapshots;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;

/**
 * Reverse fee share: unauditing a shared fee payable (BackFeeShareOp) deletes its records and writes the payable
 * and the cost rows back to their values before the share; a reverse the check refuses changes nothing and gives the
 * code's message; the reverse operation of a record reverses that record directly. A reverse releases the fee row's
 * snapshot of the undone share only, so the fee can be shared again.
 */
class ReverseFeeShareTest {

    @BeforeAll
    static void data() throws IOException {
        FeeShareTestData.load();
    }

    @Test
    void unauditReversesTheShareUnlessTheCheckRefuses() {
        assertTrue(operate("{'entity': 'ap_finapbill', 'key': 'audit', 'ids': [80341]}").isSuccess());
        assertEquals(List.of("ap_finapbill:80342:100", "cal_costrecord_subentity:80242:40:280", "cal_costrecord_subentity:80243:60:420"), recordRows(80341));

        System.setProperty("extplugin.SCMC_UNWRITEOFF_CHECK", RefusingCheck.class.getName());
        OperationResult refused;
        try {
            refused = operate("{'entity': 'ap_finapbill', 'key': 'unaudit', 'ids': [80341]}");
        } finally {
            System.clearProperty("extplugin.SCMC_UNWRITEOFF_CHECK");
        }
        assertFalse(refused.isSuccess());
        assertEquals("反核销校验失败。", refused.getMessage());
        assertEquals(3, recordRows(80341).size());
        assertValue("100", "ap_finapbill", "detailentry.intercostamt", 80342);
        assertEquals("C", QueryServiceHelper.queryOne("ap_finapbill", "billstatus", new QFilter("id", "=", 80341L).toArray()).getString("billstatus"));

        assertTrue(operate("{'entity': 'ap_finapbill', 'key': 'unaudit', 'ids': [80341]}").isSuccess());
        assertEquals(List.of(), recordRows(80341));
        assertValue("0", "ap_finapbill", "detailentry.intercostamt", 80342);
        assertValue("0", "cal_costrecord_subentity", "entry.feeamount", 80242);
        assertValue("0", "cal_costrecord_subentity", "entry.feeamount", 80243);
        assertEquals(List.of(), snapshots(80342));

        // the snapshot is released: audited again, the fee is shared as the first time
        assertTrue(operate("{'entity': 'ap_finapbill', 'key': 'audit', 'ids': [80341]}").isSuccess());
        assertEquals(List.of("ap_finapbill:80342:100", "cal_costrecord_subentity:80242:40:280", "cal_costrecord_subentity:80243:60:420"), recordRows(80341));
        assertValue("100", "ap_finapbill", "detailentry.intercostamt", 80342);
        assertValue("40", "cal_costrecord_subentity", "entry.feeamount", 80242);
    }

    @Test
    void reverseOfOneRecordKeepsTheOtherRecordsShareOfTheFeeRow() {
        // business payable BB-2 (200) shares 200 x 30/100 = 60 over cost row 80772 of inbound PI-2 (100); a new cost row of
        // PI-2 comes, and the payable shares 140 x (30, 10)/100 = 56 more
        Launcher.load(JSON.parseObject("{'bd_material': [{'id': 80037, 'number': 'M7', 'masterid': 80037}],"
                + "'im_purinbill': [{'id': 80761, 'billno': 'PI-2', 'billentry': [{'id': 80762, 'material': 80037, 'qty': 100}]}],"
                + "'cal_costrecord_subentity': [{'id': 80771, 'billno': 'CR-7', 'bizbillid': 80761, 'entry': [{'id': 80772, 'material': 80037, 'qty': 30}]}],"
                + "'ap_busbill': [{'id': 80781, 'billno': 'BB-2', 'billstatus': 'B', 'entry': [{'id': 80782, 'e_material': 80037, 'e_amount': 200}]}]}"));
        assertTrue(operate("{'entity': 'ap_busbill', 'key': 'audit', 'ids': [80781]}").isSuccess());
        Object first = QueryServiceHelper.queryOne("cal_feeshare_newrecord", "id", new QFilter("entry.billid", "=", 80781L).toArray()).get("id");
        Launcher.load(JSON.parseObject("{'cal_costrecord_subentity': [{'id': 80773, 'billno': 'CR-8', 'bizbillid': 80761,"
                + " 'entry': [{'id': 80774, 'material': 80037, 'qty': 10}]}]}"));
        assertTrue(operate("{'entity': 'ap_busbill', 'key': 'audit', 'ids': [80781]}").isSuccess());
        assertEquals(List.of("80782:60", "80782:56"), snapshots(80782));

        assertTrue(operate("{'entity': 'cal_feeshare_newrecord', 'key': 'backfeeshare', 'ids': [" + first + "]}").isSuccess());

        assertEquals(List.of("80782:56"), snapshots(80782));
    }

    @Test
    void reverseOperationOfARecordReversesIt() {
        assertTrue(operate("{'entity': 'ap_finapbill', 'key': 'audit', 'ids': [80351]}").isSuccess());
        Object recordId = QueryServiceHelper.queryOne("cal_feeshare_newrecord", "id", new QFilter("entry.billid", "=", 80351L).toArray()).get("id");

        assertTrue(operate("{'entity': 'cal_feeshare_newrecord', 'key': 'backfeeshare', 'ids': [" + recordId + "]}").isSuccess());

        assertEquals(List.of(), recordRows(80351));
        assertValue("0", "ap_finapbill", "detailentry.intercostamt", 80352);
        assertValue("0", "cal_costrecord_subentity", "entry.feeamount", 80252);
    }

    /** Refuses the reverse of every record of type ACTFEE. */
    public static class RefusingCheck implements IUnWriteOffCheckPlugin {

        @Override
        public Set<Long> getWriteOffTypeIds() {
            return Set.of(ACTFEE);
        }

        @Override
        public boolean check(DynamicObject record) {
            return false;
        }
    }
}
