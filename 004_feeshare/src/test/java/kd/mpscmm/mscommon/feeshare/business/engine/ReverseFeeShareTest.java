package kd.mpscmm.mscommon.feeshare.business.engine;

import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.ACTFEE;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.assertValue;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.operate;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.recordRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;

/**
 * F3 reverse fee share: unauditing a shared fee payable (BackFeeShareOp) deletes its records and writes the payable
 * and the cost rows back to their values before the share; a reverse the check refuses changes nothing and gives the
 * code's message; the reverse operation of a record reverses that record directly.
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
