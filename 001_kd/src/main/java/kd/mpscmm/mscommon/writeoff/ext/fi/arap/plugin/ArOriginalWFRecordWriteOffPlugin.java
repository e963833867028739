/*
 * Matches invoicing records to original bills through the inherited BOTP link matching, and builds
 * the back-write SQL for two of its four write-off types. getWriteOffTypeIds and getMachRuleIds
 * tell the proxies which types and match rules this plugin serves. preparePropKey names the same
 * record fields that buildBackSql reads. For each entry of a qualifying record, buildBackSql
 * queues four parameterized updates: the financial receivable entry and header under route fi, and
 * the original bill entry and header under route taxc.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.helper.BackSqlHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.BOTPLinkMatcherNewPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 应收开票与原始单核销插件（反核销为 ArOriginalUnWFRecordWriteOffPlugin）：
 * 按BOTP关联关系匹配原始单；核销时把核销数量、价税合计反写到财务应收单（已开票、未开票、开票申请）和原始单（已推送、未推送），
 * 只反写两个"CORE"核销类型的记录。
 */
public class ArOriginalWFRecordWriteOffPlugin extends BOTPLinkMatcherNewPlugin implements IWriteOffPlugin {

    private static final Log logger = LogFactory.getLog(ArOriginalWFRecordWriteOffPlugin.class);

    /**
     * Records of these two type ids are the only ones that produce SQL. Records of the two BOTP
     * type ids, which getWriteOffTypeIds also lists, are skipped in buildBackSql.
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_QTY_CORE = 1678144407779420160L;
    private static final Long HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE = 1678148494499522560L;

    private static final String FIN_ENTRY_SQL = "update t_ar_finarbillentry_e set finvoicedqty = finvoicedqty + ?, funinvoicedqty = funinvoicedqty - ?, "
            + "finvoicedamt = finvoicedamt + ?, funinvoicedamt = funinvoicedamt - ?, finvoicedlocalamt = finvoicedlocalamt + ?, "
            + "funinvoicedlocalamt = funinvoicedlocalamt - ?, fissueinvqty = fissueinvqty + ?, fissueinvamt = fissueinvamt + ?, "
            + "fissueinvlocalamt = fissueinvlocalamt + ?, fissueinvtax = fissueinvtax + ?, fissueinvlocaltax = fissueinvlocaltax + ?, "
            + "fissueinvrecamt = fissueinvrecamt + ?, fissueinvreclocalamt = fissueinvreclocalamt + ? where fid = ? and fentryid = ?";
    private static final String FIN_HEAD_SQL = "update t_ar_finarbill_e set finvoicedamt = finvoicedamt + ?, funinvoicedamt = funinvoicedamt - ?, "
            + "finvoicedlocalamt = finvoicedlocalamt + ?, funinvoicedlocalamt = funinvoicedlocalamt - ?, "
            + "fissueinvrecamt = fissueinvrecamt + ?, fissueinvreclocalamt = fissueinvreclocalamt + ? where fid = ?";
    private static final String ORIGINAL_ENTRY_SQL = "update t_sim_original_bill_item set fpushnum = fpushnum + ?, funpushnum = funpushnum - ?, "
            + "fpushamt = fpushamt + ?, funpushamt = funpushamt - ?, fpushlocalamt = fpushlocalamt + ?, funpushlocalamt = funpushlocalamt - ? "
            + "where fid = ? and fentryid = ?";
    private static final String ORIGINAL_HEAD_SQL = "update t_sim_original_bill set fpushamount = fpushamount + ?, funpushamount = funpushamount - ?, "
            + "fpushlocalamount = fpushlocalamount + ?, funpushlocalamount = funpushlocalamount - ? where fid = ?";

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(HXLB_AR_ORIGINAL_VERIFY_QTY_CORE, WriteOffTypeIdConst.HXLB_AR_ORIGINAL_QTY_BOTP,
                WriteOffTypeIdConst.HXLB_AR_ORIGINAL_AMT_BOTP, HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE);
    }

    @Override
    public Set<Long> getMachRuleIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_AR_ORIGINAL_QTY_BOTP, WriteOffTypeIdConst.PPGZ_AR_ORIGINAL_AMT_BOTP);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        // Keyed by the record entity ar_originalwfrecord. These fifteen fields are the ones read
        // in buildBackSql, so the two lists have to change together.
        fieldMap.put("ar_originalwfrecord", new HashSet<>(Arrays.asList("writeofftypeid", "entry.billid", "entry.billentryid",
                "entry.verifyqty", "entry.verifypricetax", "entry.verifylocpricetax", "entry.assbillid", "entry.assbillentryid",
                "entry.assverifyqty", "entry.assverifyamt", "entry.assverifylocamt", "entry.assverifytax", "entry.assverifyloctax",
                "entry.assverifypricetax", "entry.assverifylocpricetax")));
        return fieldMap;
    }

    /**
     * 每个记录行：主单（财务应收单行）已开票增加、未开票减少，开票申请增加；辅单（原始单行）已推送增加、未推送减少。
     * 按数量核销时开票申请数量取辅单核销数量，按金额核销时取主单核销数量。
     */
    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(4);
        for (DynamicObject record : records) {
            // Going through String.valueOf and then Long.valueOf yields a Long that equals can
            // compare with the Long constants, whether the pk comes back as a number or as text.
            Long typeId = Long.valueOf(String.valueOf(DynamicObjectUtil.getObjectPk(record.get("writeofftypeid"))));
            boolean byQty = HXLB_AR_ORIGINAL_VERIFY_QTY_CORE.equals(typeId);
            if (!byQty && !HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE.equals(typeId)) {
                continue;
            }
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                long billId = entry.getLong("billid");
                long assBillId = entry.getLong("assbillid");
                BigDecimal qty = entry.getBigDecimal("verifyqty");
                BigDecimal priceTax = entry.getBigDecimal("verifypricetax");
                BigDecimal locPriceTax = entry.getBigDecimal("verifylocpricetax");
                BigDecimal assQty = entry.getBigDecimal("assverifyqty");
                BigDecimal assPriceTax = entry.getBigDecimal("assverifypricetax");
                BigDecimal assLocPriceTax = entry.getBigDecimal("assverifylocpricetax");
                // The fifteen parameters follow placeholder order. Quantity is added to invoiced
                // and taken from uninvoiced, then amount and local amount the same way. Next come
                // the invoicing-request quantity, amount, local amount, tax, local tax and
                // receivable amounts, taken from the assist side, and finally the bill and entry
                // ids. Example: with verifyqty 10 and assverifyqty 8, fissueinvqty rises by 8 for
                // the quantity type and by 10 for the amount type.
                BackSqlHelper.add(sqlMap, "fi", FIN_ENTRY_SQL, qty, qty, priceTax, priceTax, locPriceTax, locPriceTax,
                        byQty ? assQty : qty, entry.getBigDecimal("assverifyamt"), entry.getBigDecimal("assverifylocamt"),
                        entry.getBigDecimal("assverifytax"), entry.getBigDecimal("assverifyloctax"), assPriceTax, assLocPriceTax,
                        billId, entry.getLong("billentryid"));
                // One header parameter row is queued per entry, each with that entry's own
                // amounts. The header therefore moves once for every line of the bill in the
                // record, not once per bill.
                BackSqlHelper.add(sqlMap, "fi", FIN_HEAD_SQL, priceTax, priceTax, locPriceTax, locPriceTax, assPriceTax, assLocPriceTax, billId);
                // The original bill side moves only by assist values: pushed quantity and amounts
                // rise, and unpushed ones fall, by assverifyqty, assverifypricetax and
                // assverifylocpricetax.
                BackSqlHelper.add(sqlMap, "taxc", ORIGINAL_ENTRY_SQL, assQty, assQty, assPriceTax, assPriceTax, assLocPriceTax, assLocPriceTax,
                        assBillId, entry.getLong("assbillentryid"));
                BackSqlHelper.add(sqlMap, "taxc", ORIGINAL_HEAD_SQL, assPriceTax, assPriceTax, assLocPriceTax, assLocPriceTax, assBillId);
            }
        }
        // Only the route keys are logged, not the SQL parameters.
        logger.info("ArOriginalWFRecordWriteOffPlugin-构建反写sql完毕：" + sqlMap.keySet());
        return sqlMap;
    }
}
