/*
 * Handles consignment (agency) sales reversal: it rejects a reversal when sales order entries
 * cannot absorb it, un-audits generated outbound bills before deletion, and builds the order
 * write-back SQL. check and buildBackSql both start from recordQty, which maps outbound-bill entry
 * ids to write-off quantities. check then lifts those quantities onto the linked order entries
 * with linkEntryQty and compares them in isEnough. The static helpers are package-visible and are
 * reused by ReturnAgencyUnWFPlugin.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.AgencyWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FieldWriteBackEntity;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FormulaTypeEnum;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 委托代销反核销插件（AgencyWFPlugin 的反向）：撤回核销时对销售订单的反写（剩余回货数量加回、委托结算数量减回），
 * 删除核销生成的销售出库单前先反审核；订单上的委托结算数量不够减回时不允许反核销。
 */
public class AgencyUnWFPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    private static final Log LOG = LogFactory.getLog(AgencyUnWFPlugin.class);

    /**
     * 委托代销发货的销售出库单单据类型
     */
    static final long SEND_BILL_TYPE = 688857787480045568L;

    /**
     * Compared against each record entry's bill type number in recordQty, against the bill type
     * passed to unAuditAutoBill, and used as the link entity in the return plugin.
     */
    static final String SALOUT_ENTITY = "im_saloutbill";

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WTDX_SALES);
    }

    /**
     * 记录涉及的销售订单分录上，委托结算基本数量不小于要减回的核销数量
     */
    @Override
    public boolean check(DynamicObject record) {
        // Only outbound bills of SEND_BILL_TYPE are followed, so quantities land on the sales
        // order entries those bills link to through their core or source entry ids.
        Map<Long, BigDecimal> orderQty = linkEntryQty(AgencyWriteOffHelper.getOutBill(record, SEND_BILL_TYPE),
            recordQty(record), "sm_salorder");
        return isEnough(orderQty, "sm_salorder", "entrustverifybaseqty");
    }

    /**
     * 核销生成的销售出库单已提交审核，删除前反审核
     */
    @Override
    public void autoBillDelete(String billType, List<Long> idList) {
        unAuditAutoBill(billType, idList);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // One map is shared by every record; the helper returns it and the result is reassigned,
        // so SQL from all records ends up in a single map.
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>(16);
        for (DynamicObject record : records) {
            Map<Long, BigDecimal> returnQty = recordQty(record);
            // Records without a consignment list entry return an empty map from recordQty and
            // produce no SQL.
            if (returnQty.isEmpty()) {
                continue;
            }
            List<DynamicObject> sendBills = AgencyWriteOffHelper.getOutBill(record, SEND_BILL_TYPE);
            // 销售单--委托代销单：与核销时相反
            List<FieldWriteBackEntity> backFields = new ArrayList<>(2);
            // Reversal runs in the opposite direction from write-off: remaining return quantity is
            // added back on the order.
            backFields.add(new FieldWriteBackEntity(
                "remainbackqty", "fremainbackqty",
                "unit", "remainbasebackqty", "fremainbasebackqty", "baseunit", FormulaTypeEnum.ADD));
            // Entrusted settlement quantity is reduced; check has already verified that its base
            // column is large enough.
            backFields.add(new FieldWriteBackEntity(
                "entrustverifyqty", "fentrustverifyqty",
                "unit", "entrustverifybaseqty", "fentrustverifybaseqty", "baseunit", FormulaTypeEnum.SUBTRACT));
            sqlListMaps = AgencyWriteOffHelper.buildBackOrderSql(sendBills, returnQty, backFields, sqlListMaps);
        }
        return sqlListMaps;
    }

    /**
     * 含委托代销清单的核销记录中，各出库单分录的核销数量（分录id -> 数量）；不含清单的记录为空
     */
    static Map<Long, BigDecimal> recordQty(DynamicObject record) {
        // Keyed by the outbound bill entry id taken from each record entry's billentryid.
        Map<Long, BigDecimal> qtyMap = new HashMap<>(8);
        DynamicObjectCollection recordEntries = record.getDynamicObjectCollection("entry");
        boolean hasAgency = false;
        for (DynamicObject recordEntry : recordEntries) {
            DynamicObject billType = recordEntry.getDynamicObject("billtype");
            // Record entries without a bill type are skipped rather than failing.
            if (billType == null) {
                continue;
            }
            String billEntity = billType.getString("number");
            // The flag needs just one sm_salesagency entry anywhere in the record, and an entry of
            // that type adds no quantity.
            hasAgency = hasAgency || "sm_salesagency".equals(billEntity);
            if (SALOUT_ENTITY.equals(billEntity)) {
                // put keeps only the last quantity when two record entries share the same bill
                // entry id.
                qtyMap.put(recordEntry.getLong("billentryid"), recordEntry.getBigDecimal("qty"));
            }
        }
        // An immutable empty map is returned when no consignment entry exists, even if outbound
        // quantities were collected.
        return hasAgency ? qtyMap : Collections.emptyMap();
    }

    /**
     * 出库单分录的核销数量归到其上游单据（核心单据或源单为该单据）的分录
     */
    static Map<Long, BigDecimal> linkEntryQty(List<DynamicObject> outBills, Map<Long, BigDecimal> qtyMap, String linkEntity) {
        Map<Long, BigDecimal> linkQty = new HashMap<>(8);
        for (DynamicObject outBill : outBills) {
            for (DynamicObject entry : outBill.getDynamicObjectCollection("billentry")) {
                // null when this outbound entry is not part of the record, so that entry is
                // ignored.
                BigDecimal qty = qtyMap.get((Long) entry.getPkValue());
                Long linkEntryId = null;
                // The core bill link wins over the source bill link; the source link is used only
                // when the core entity differs or its entry id is 0.
                if (linkEntity.equals(entry.getString("mainbillentity")) && entry.getLong("mainbillentryid") != 0L) {
                    linkEntryId = entry.getLong("mainbillentryid");
                } else if (linkEntity.equals(entry.getString("srcbillentity")) && entry.getLong("srcbillentryid") != 0L) {
                    linkEntryId = entry.getLong("srcbillentryid");
                }
                if (qty != null && linkEntryId != null) {
                    // Several outbound entries linked to one upstream entry are summed, e.g. 3 and
                    // 5 on the same order entry give 8.
                    linkQty.merge(linkEntryId, qty, BigDecimal::add);
                }
            }
        }
        return linkQty;
    }

    /**
     * 单据分录的字段值都不小于要减去的数量
     */
    static boolean isEnough(Map<Long, BigDecimal> entryQty, String entity, String field) {
        // Returns true without querying when nothing needs checking.
        if (entryQty.isEmpty()) {
            return true;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "billentry.id as entryid,billentry." + field + " as value",
            new QFilter[] {new QFilter("billentry.id", "in", entryQty.keySet())});
        for (DynamicObject row : rows) {
            // Fails on the first entry whose value is below the amount to reverse, e.g. a stored 5
            // against a requested 8. Entry ids missing from the query result are never compared.
            if (row.getBigDecimal("value").compareTo(entryQty.get(row.getLong("entryid"))) < 0) {
                LOG.info("委托代销反核销数量不足：" + entity + "分录" + row.getLong("entryid") + "的" + field + "为" + row.getBigDecimal("value"));
                return false;
            }
        }
        return true;
    }

    static void unAuditAutoBill(String billType, List<Long> idList) {
        // Bill types other than the sales outbound bill, and null or empty id lists, are ignored.
        if (!SALOUT_ENTITY.equals(billType) || idList == null || idList.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        // The ishasright variable is set on the option passed to the unaudit operation.
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", billType, idList.toArray(), option);
        if (result.isSuccess()) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            msg.append(info.getMessage()).append("\r\n");
        }
        // Collected error messages are joined one per line; when there are none, the result's
        // overall message is thrown instead.
        throw new KDBizException(msg.length() == 0 ? result.getMessage() : msg.toString());
    }
}
