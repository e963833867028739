/*
 * Handles the agency write-off return type HXLB_WTDX_SALES_RETURN with the same flow as
 * AgencyWFPlugin. It pairs generated-bill and agency-list quantities, groups them, splits rows,
 * then runs follow-up operations on the generated bills. Its buildBackSql writes back two field
 * sets for each agency record, one through buildBackSendBillSql and one through buildBackOrderSql.
 * Both read the bills that getOutBill returns for RETURN_BILL_TYPE, and both write into one shared
 * SQL map.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.AgencyWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FieldWriteBackEntity;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FormulaTypeEnum;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

public class ReturnAgencyWFPlugin implements IWriteOffPlugin {

    public void setWfType(){

    }
    private static final Log LOG = LogFactory.getLog(ReturnAgencyWFPlugin.class);
    @Override
    public Map<String, Set<String>> preparePropKey() {
        // Same field keys as AgencyWFPlugin, so both types load the same agency list data.
        Set<String> agencyFields = new HashSet<>();
        agencyFields.add("istax");// 是否含税
        agencyFields.add("billentry.amountandtax");// 含税金额
        agencyFields.add("billentry.amount");// 金额
        agencyFields.add("billentry.baseqty");// 主数量
        return Collections.singletonMap("sm_salesagency", agencyFields);
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WTDX_SALES_RETURN);
    }

    @Override
    public void generateBillDeal(List<IWriteOffQueue> queues, List<GeneratorBillWf> generateBills) {
        // 1. 生单分录提取核销数量
        if(queues == null || queues.isEmpty() || generateBills == null || generateBills.isEmpty()) {
            return;
        }
        // Generated bills are keyed by primary key for spiltRow; the cast needs Long keys, and a
        // repeated id keeps the last bill.
        Map<Long, DynamicObject> autoBills = new HashMap<>(16);
        for(GeneratorBillWf generateBill : generateBills) {
            for(DynamicObject autoBill : generateBill.getAutoDynamic()) {
                autoBills.put((Long)autoBill.getPkValue(), autoBill);
            }
        }
        Map<Long, BigDecimal> autoBillWfRes = AgencyWriteOffHelper.autoBillWfQty(generateBills);
        // 2. 清单分录提取核销数量
        Map<Long, BigDecimal> agencyWfRes = AgencyWriteOffHelper.getQueueWfQty(queues, "sm_salesagency");
        // Stops when either the list side or the generated side yielded no quantities.
        if(agencyWfRes.isEmpty() || autoBillWfRes.isEmpty()) {
            return;
        }
        LOG.info(MessageFormat.format(ResManager.loadKDString("提取到的清单：{0}，提取到的自动生成单：{1}",
            "AgencyWFHandle_0", "mpscmm-mscommon-writeoff", new Object[0]), agencyWfRes, autoBillWfRes));
        // 3. 分组核销
        Map<Long, Map<Long, BigDecimal>> groupWriteOffRes = AgencyWriteOffHelper.groupWriteOff(agencyWfRes,
            autoBillWfRes, true);
        // groupWriteOff above is called with true. Apart from the split result not being logged,
        // this is the only difference from AgencyWFPlugin's version of this method.
        LOG.info(ResManager.loadKDString("核销记录拆分结果：" + groupWriteOffRes, "AgencyWFHandle_1",
            "mpscmm-mscommon-writeoff", new Object[0]));
        // 4.根据以上信息拆分行
        AgencyWriteOffHelper.spiltRow(groupWriteOffRes, autoBills);
    }

    @Override
    public void afterWfAutoGenerate(List<DynamicObject> generateBills) {
        // 按自动生成单据的id执行后续操作
        List<Object> ids = generateBills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        AgencyWriteOffHelper.executeOperateByWriteOff(ids);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {

        LOG.info("ReturnAgencyWFHandle-buildBackSql-start");
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>(16);
        // Records are filtered as in AgencyWFPlugin: null records, records without entries and
        // records lacking an sm_salesagency entry are skipped.
        for(DynamicObject recordBill : records) {
            if(recordBill == null) {
                continue;
            }
            DynamicObjectCollection recordEntries = recordBill.getDynamicObjectCollection("entry");
            if(recordEntries == null || recordEntries.isEmpty()) {
                continue;
            }
            // 根据分录单据类型判断是否包含委托代销清单，不包含则不进行反算
            Set<String> entityType = new HashSet<>();
            for(DynamicObject entry : recordEntries) {
                DynamicObject billType = entry.getDynamicObject("billtype");
                if(billType != null) {
                    entityType.add(billType.getString("number"));
                }
            }
            if(!entityType.contains("sm_salesagency")) {
                continue;
            }
            // 获取销售单及销售单分录id和核销数量，方便后续反算信息
            List<DynamicObject> salesBills = AgencyWriteOffHelper.getOutBill(recordBill, ReturnAgencyUnWFPlugin.RETURN_BILL_TYPE);
            // RETURN_BILL_TYPE comes from ReturnAgencyUnWFPlugin, so both return plugins look up
            // the same bill type.
            List<Long> salesBillIDs = salesBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
            Map<Long, BigDecimal> returnQty = new HashMap<>(4);// 分录id，核销数量
            // Example: entries (bill 1, entry 11, qty 4) and (bill 7, entry 71, qty 2), with only
            // bill 1 fetched, give {11=4}; a repeated entry id keeps the later quantity.
            for(DynamicObject entry : recordEntries) {
                if(!salesBillIDs.contains(entry.getLong("billid"))) {// 该记录不属于获取到的单据
                    continue;
                }
                // 核销记录中的数量作为反算所用基数
                returnQty.put(entry.getLong("billentryid"), entry.getBigDecimal("qty"));
            }
            // When no entry matches, both SQL builders are skipped for this record.
            if(returnQty.isEmpty()) {
                continue;
            }
            // 传入参数之前需要设定有哪些字段需要进行反算
            List<FieldWriteBackEntity> backFields = new ArrayList<>(5);
            // 销售退货单（核销）--销售单
            backFields.add(new FieldWriteBackEntity(
                "remainreturnqty", "fremainreturnqty", "unit",
                "remainreturnbaseqty", "fremainreturnbaseqty","baseunit", FormulaTypeEnum.ADD));
            // The remainreturnqty entry above and this entrustunverifyqty entry use ADD, and
            // entrustverifyqty below uses SUBTRACT; each entry names quantity and base-quantity
            // fields with their columns and units.
            backFields.add(new FieldWriteBackEntity(
                "entrustunverifyqty", "fentrustunverifyqty","unit",
                "entrustunverifybaseqty", "fentrustunverifybaseqty","baseunit", FormulaTypeEnum.ADD));
            backFields.add(new FieldWriteBackEntity(
                "entrustverifyqty", "fentrustverifyqty","unit",
                "entrustverifybaseqty", "fentrustverifybaseqty", "baseunit", FormulaTypeEnum.SUBTRACT));
            // The returned map is reassigned, so the buildBackOrderSql call below and any later
            // records add to the same statements.
            sqlListMaps = AgencyWriteOffHelper.buildBackSendBillSql(salesBills, returnQty, backFields, sqlListMaps);

            // 销售单--委托代销单
            backFields.clear();
            // The list was cleared just above, so only these two entries reach buildBackOrderSql;
            // without the clear, the three send-bill entries would be passed too. Here
            // remainbackqty uses ADD and entrustverifyqty uses SUBTRACT, the opposite of
            // AgencyWFPlugin for the same fields.
            backFields.add(new FieldWriteBackEntity(
                "remainbackqty", "fremainbackqty", "unit",
                "remainbasebackqty", "fremainbasebackqty", "baseunit", FormulaTypeEnum.ADD));
            backFields.add(new FieldWriteBackEntity(
                "entrustverifyqty", "fentrustverifyqty", "unit",
                "entrustverifybaseqty", "fentrustverifybaseqty", "baseunit", FormulaTypeEnum.SUBTRACT));
            // Both builders read the same salesBills and returnQty, so one record quantity drives
            // every field written back.
            sqlListMaps = AgencyWriteOffHelper.buildBackOrderSql(salesBills, returnQty, backFields, sqlListMaps);
        }
        LOG.info("ReturnAgencyWFHandle-buildBackSql-end");
        return sqlListMaps;
    }
}
