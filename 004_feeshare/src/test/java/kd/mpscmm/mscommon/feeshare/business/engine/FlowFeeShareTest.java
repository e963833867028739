package kd.mpscmm.mscommon.feeshare.business.engine;

import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.ACTFEE;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.assertValue;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.log;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.operate;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.recordRows;
import static kd.mpscmm.mscommon.feeshare.business.engine.FeeShareTestData.snapshots;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsWriteBackRuleConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.EntryBackFeeShareDetail;
import kd.mpscmm.mscommon.feeshare.common.helper.FeeShareWriteBackHelper;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * Flow fee share: auditing a fee payable shares its fee over the matched cost rows in proportion to their quantity
 * (the tail difference on the largest share), saves the record (cost rows in the base currency), writes both bills
 * back, keeps the snapshot and logs N; an over-share is refused with nothing saved; a zero denominator leaves its
 * message in the log; a denominator from a third bill matched by conditions shares part of the fee.
 */
class FlowFeeShareTest {

    @BeforeAll
    static void data() throws IOException {
        FeeShareTestData.load();
    }

    private static void audit(String entity, long id) {
        assertTrue(operate("{'entity': '" + entity + "', 'key': 'audit', 'ids': [" + id + "]}").isSuccess());
    }

    @Test
    void auditSharesTheFeeByQuantityWithTheTailOnTheLargestShare() {
        audit("ap_finapbill", 80301);

        // 100 USD x 1/6, 1/6, 4/6 at 4 places: 16.6667 + 16.6667 + 66.6667 = 100.0001, the largest takes -0.0001;
        // the cost rows' share amounts are in CNY at rate 7
        assertEquals(List.of("ap_finapbill:80302:100", "cal_costrecord_subentity:80202:16.6667:116.67",
                "cal_costrecord_subentity:80203:16.6667:116.67", "cal_costrecord_subentity:80205:66.6666:466.67"), recordRows(80301));
        assertValue("100", "ap_finapbill", "detailentry.intercostamt", 80302);
        assertValue("16.6667", "cal_costrecord_subentity", "entry.feeamount", 80202);
        assertValue("66.6666", "cal_costrecord_subentity", "entry.feeamount", 80205);
        assertEquals(List.of("80302:100"), snapshots(80302));
        assertEquals("N", log(ACTFEE, 80301));
    }

    @Test
    void overShareIsRefusedWithNothingHalfSaved() {
        System.setProperty("extplugin.SCMC_WRITEOFF_CHECK", ConcurrentShare.class.getName());
        try {
            audit("ap_finapbill", 80311);
        } finally {
            System.clearProperty("extplugin.SCMC_WRITEOFF_CHECK");
        }

        assertTrue(log(ACTFEE, 80311).startsWith("C KDBizException:核销反写超额校验失败"), log(ACTFEE, 80311));
        assertEquals(List.of(), recordRows(80311));
        assertValue("0", "ap_finapbill", "detailentry.intercostamt", 80312);
        assertValue("0", "cal_costrecord_subentity", "entry.feeamount", 80212);
        assertEquals(List.of(), snapshots(80312));
    }

    @Test
    void zeroDenominatorLeavesItsMessageAndNoRecord() {
        // cost rows 1 and -1: the numerators, and so the denominator, sum to 0
        audit("ap_finapbill", 80321);

        assertEquals("B KDBizException:分母为零，无法进行分摊计算。", log(ACTFEE, 80321));
        assertEquals(List.of(), recordRows(80321));
    }

    @Test
    void denominatorFromTheMatchedInboundSharesPartOfTheFee() {
        audit("ap_busbill", 80721);

        // cost rows 30 + 30 of inbound PI-1 (quantity 100): 200 x 30/100 each, 120 shared, 80 left
        assertEquals(List.of("ap_busbill:80722:200", "cal_costrecord_subentity:80712:60:60", "cal_costrecord_subentity:80713:60:60"), recordRows(80721));
        assertEquals(List.of("80722:120"), snapshots(80722));
        assertEquals("N", log(80401, 80721));
    }

    @Test
    void formulaWriteBackReadsAHeaderRecord() {
        // a main-assist record keeps its quantity on the header, which has no parent
        DynamicObject formula = BusinessDataServiceHelper.newDynamicObject("msmod_rewriterule").getDynamicObjectCollection("rewritebillentity").addNew()
                .getDynamicObjectCollection("rewtformulentity").addNew();
        formula.set("selectval", "1");
        formula.set("billfield", "detailentry.e_verifiedqty");
        formula.set("formula_tag", "{\"expression\": \"verifybaseqty * 2\"}");
        formula.set("writebacktype", "0");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ap_verifyrecord");
        record.set("verifybaseqty", 5);
        FeeShareObjectBase fee = new FeeShareObjectBase();
        fee.setWriteOffObject(BusinessDataServiceHelper.loadSingle(80321L, "ap_finapbill").getDynamicObjectCollection("detailentry").get(0));
        fee.setWfBillEntity(BusinessDataServiceHelper.loadSingle(ACTFEE, "msmod_writeofftype").getDynamicObjectCollection("writeoffbillentry").get(0));
        fee.setMainWFFieldIdKey("detailentry.id");

        List<Map<String, Object>> sqls = FeeShareWriteBackHelper.writeBack(new FsWriteBackRuleConfig(formula), fee, record,
                new EntryBackFeeShareDetail.BackWriteDetail());

        assertEquals("[10, 80322]", Arrays.toString((Object[]) sqls.get(0).get("params")));
    }

    /** Another share of the same fee row commits meanwhile: its snapshot takes the whole 50 of FP-80311. */
    public static class ConcurrentShare implements IWriteOffCheckPlugin {

        @Override
        public Set<Long> getWriteOffTypeIds() {
            return Set.of(ACTFEE);
        }

        @Override
        public boolean check(DynamicObject record) {
            DynamicObject sp = BusinessDataServiceHelper.newDynamicObject("msmod_wf_sp");
            sp.set("status", "B");
            sp.set("verifyform", "ap_finapbill");
            sp.set("verifybillid", 80311L);
            sp.set("verifyentrysign", "detailentry");
            sp.set("verifybilleid", 80312L);
            sp.set("verifyfield", "detailentry.e_amount");
            sp.set("verifyqty", 50);
            SaveServiceHelper.save(new DynamicObject[] { sp });
            return true;
        }
    }
}
