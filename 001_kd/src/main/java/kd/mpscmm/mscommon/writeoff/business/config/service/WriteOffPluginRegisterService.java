/*
 * Keeps the platform's operation business rules for write-off and fee-share in line with write-off
 * scheme settings. Each scheme entry names a bill and comma-separated operation numbers for
 * writing off and for reversing. These are saved as the WriteoffOp and BackWriteoffOp rule sets
 * for type "A" schemes, or as FeeShareOp and BackFeeShareOp for type "B" schemes. refreshRegister
 * rebuilds the write-off rule pair for all bills from enabled schemes, while register and
 * deleteBillRegister, fed by operation arguments, rebuild rules only for the bills a saved or
 * deleted scheme touches. Every rebuild deletes a bill's rules first and then saves de-duplicated
 * operation lists.
 */
package kd.mpscmm.mscommon.writeoff.business.config.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

import org.apache.commons.collections.CollectionUtils;

public class WriteOffPluginRegisterService {

    /**
     * Rule-set key names used both to delete and to save rules. refreshRegister's result map also
     * uses the two write-off names as keys.
     */
    private static final String WRITE_OFF_OP = "WriteoffOp";

    private static final String BACK_WRITE_OFF_OP = "BackWriteoffOp";

    private static final String FEE_SHARE_OP = "FeeShareOp";

    private static final String BACK_FEE_SHARE_OP = "BackFeeShareOp";


    /**
     * Returns, under WriteoffOp and BackWriteoffOp, each bill number's saved operations. A bill
     * that held write-off rules but no longer belongs to any enabled type "A" scheme ends with
     * none. Fee-share rules are not touched.
     */
    public static Map<String,Map<String,Set<String>>> refreshRegister(){
        // 原动态插件全部删除
        Set<String> registerBill = new HashSet<>(16);
        // Finds every bill that currently holds either write-off rule, so that rules of bills
        // absent from the new configuration are cleared as well.
        List<DynamicObject> registerServices = OpBizRuleSetReader.load(new QFilter("opbizrule", "in",
            new String[]{WRITE_OFF_OP,BACK_WRITE_OFF_OP}).toArray());
        for (DynamicObject opbizRule : registerServices) {
            DynamicObject objType = opbizRule.getDynamicObject("objecttype");
            // A rule with no object type cannot be tied to a bill and is skipped.
            if (objType == null) {
                continue;
            }
            String objNum = objType.getString("number");
            registerBill.add(objNum);
        }
        // All deletions finish before any save, so a bill that is cleared and then registered
        // again ends with only the freshly built list.
        for (String bill : registerBill) {
            // 先删除所有动态注册
            OpBizRuleSetWriter.deleteOpBizRuleSet(bill, WRITE_OFF_OP);
            OpBizRuleSetWriter.deleteOpBizRuleSet(bill, BACK_WRITE_OFF_OP);
        }
        Map<String,Set<String>> wfOps = new HashMap<>(16);
        Map<String,Set<String>> unwfOps = new HashMap<>(16);
        // 查询已启用的核销类方案
        DynamicObjectCollection schemesets = QueryServiceHelper.query("msmod_schemeset",
            "number,name, msmod_scheme_bill.writeoffbill.wfbill as wfbill, msmod_scheme_bill.writeoffop as writeoffop,msmod_scheme_bill.rewriteoffop as rewriteoffop",
            new QFilter("enable", "=",true).and("writeofftype.writeofftype", "=","A").toArray());
        // Operations for one bill from several rows collect in that bill's set, so an operation
        // listed twice is saved once. Rows with no operations add nothing.
        for (DynamicObject schemeset : schemesets) {
            String wfBill = schemeset.getString("wfbill");
            List<String> wfOp = getSplitResult(schemeset.getString("writeoffop"));
            if (wfOp != null && !wfOp.isEmpty()) {
                MapUtils.mapGetSetValue(wfOps,wfBill).addAll(wfOp);
            }
            List<String> unwfOp = getSplitResult(schemeset.getString("rewriteoffop"));
            if (unwfOp != null && !unwfOp.isEmpty()) {
                MapUtils.mapGetSetValue(unwfOps,wfBill).addAll(unwfOp);
            }
        }
        // 重新全量注册
        for (Map.Entry<String, Set<String>> mapEntry : wfOps.entrySet()) {
            String billEntity = mapEntry.getKey();
            // The list is built from a HashSet, so the saved order follows set iteration rather
            // than the scheme's order.
            OpBizRuleSetWriter.saveOpBizRuleSet(billEntity, WRITE_OFF_OP, new ArrayList<>(mapEntry.getValue()));
        }
        for (Map.Entry<String, Set<String>> mapEntry : unwfOps.entrySet()) {
            String billEntity = mapEntry.getKey();
            OpBizRuleSetWriter.saveOpBizRuleSet(billEntity, BACK_WRITE_OFF_OP, new ArrayList<>(mapEntry.getValue()));
        }
        Map<String,Map<String,Set<String>>> registerMap = new HashMap<>(16);
        registerMap.put(WRITE_OFF_OP,wfOps);
        registerMap.put(BACK_WRITE_OFF_OP,unwfOps);
        return registerMap;
    }

    /**
     * For each saved scheme, registers the operations of its own entries first. It then rebuilds
     * rules for bills that the scheme's write-off type lists but the scheme no longer uses, so
     * those bills keep only operations found in other schemes.
     */
    public static void register(AfterOperationArgs e){
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            DynamicObject wfType = bill.getDynamicObject("writeofftype");
            boolean isWf = false;
            if (wfType != null) {
                String type = wfType.getString("writeofftype");
                // Any type other than "A", or no type at all, takes the fee-share path.
                isWf = "A".equals(type);
            }
            DynamicObjectCollection schemeBills = bill.getDynamicObjectCollection("msmod_scheme_bill");
            // Worked out from the type's bill list as stored in the database, compared against
            // this scheme's in-memory entries.
            List<String> diffBillList = getDiffBill(bill, schemeBills);
            // The scheme's in-memory operations are passed as the starting lists, so they are
            // registered together with whatever the query finds.
            dealBillRegister(schemeBills, isWf);
            for (String diffBill : diffBillList) {
                if(isWf){
                    // Fresh empty lists, so the bill's rules come only from the schemes the query
                    // returns.
                    wfOpRegister(diffBill,new ArrayList<>(10),new ArrayList<>(10));
                }else {
                    fsOpRegister(diffBill,new ArrayList<>(10),new ArrayList<>(10));
                }
            }

        }
    }

    /**
     * Bill numbers the write-off type lists that none of the scheme entries use. For example, a
     * type listing X, Y and Z, with a scheme holding X, gives Y and Z. No type gives none.
     */
    private static List<String> getDiffBill(DynamicObject bill, DynamicObjectCollection schemeBills) {
        DynamicObject wfType = bill.getDynamicObject("writeofftype");
        if (wfType == null) {
            return new ArrayList<>(10);
        }
        // Each returned row is one bill entry of the write-off type.
        QFilter qFilter = new QFilter("id", "=", wfType.getPkValue());
        DynamicObjectCollection wfTypeBills = QueryServiceHelper.query("msmod_writeofftype", "writeoffbillentry.writeoffbilltype as wfBill", qFilter.toArray());
        List<String> wfTypeBillList = new ArrayList<>(10);
        for (DynamicObject wfBill : wfTypeBills) {
            wfTypeBillList.add(wfBill.getString("wfBill"));
        }
        List<String> schemeBillList = new ArrayList<>(10);
        for (DynamicObject schemeBill : schemeBills) {
            DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
            String number = writeOffBill.getDynamicObject("wfbill").getString("number");
            schemeBillList.add(number);
        }
        // Compares bill numbers with List.contains. A number that appears more than once in the
        // type's list keeps every copy.
        return wfTypeBillList.stream().filter(n -> !schemeBillList.contains(n)).collect(Collectors.toList());
    }

    /**
     * Receives the deleted schemes. Each entry's bill is rebuilt from the schemes the queries
     * still return.
     */
    public static void deleteBillRegister(AfterOperationArgs e){
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection schemeBills = bill.getDynamicObjectCollection("msmod_scheme_bill");
            dealDeleteBillRegister(schemeBills);
        }
    }

    /**
     * Always rebuilds both the write-off and the fee-share rule pairs, whatever the scheme's type,
     * from the schemes the queries still find.
     */
    private static void dealDeleteBillRegister(DynamicObjectCollection schemeBills) {
        for (DynamicObject schemeBill : schemeBills) {
            DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
            String number = writeOffBill.getDynamicObject("wfbill").getString("number");
            wfOpRegister(number, new ArrayList<>(10), new ArrayList<>(10));
            fsOpRegister(number, new ArrayList<>(10), new ArrayList<>(10));
        }
    }

    /**
     * Splits each entry's operation strings and hands them to the register method for the scheme's
     * kind. A bill named in several entries is rebuilt once per entry, each time merging that
     * entry's operations with the query results.
     */
    private static void dealBillRegister(DynamicObjectCollection schemeBills, boolean isWf) {
        for (DynamicObject schemeBill : schemeBills) {
            DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
            String number = writeOffBill.getDynamicObject("wfbill").getString("number");
            String writeOffOp = schemeBill.getString("writeoffop");
            String rewriteOffOp = schemeBill.getString("rewriteoffop");
            List<String> writeOffOps = getSplitResult(writeOffOp);
            List<String> reWriteOffOp = getSplitResult(rewriteOffOp);
            if(isWf){
               wfOpRegister(number, writeOffOps, reWriteOffOp);
            }else {
               fsOpRegister(number, writeOffOps, reWriteOffOp);
            }
        }
    }

    /**
     * Replaces both write-off rules for one bill. The caller's lists are extended in place with
     * the operations of every type-"A" scheme using the bill, enabled or not; each operation is
     * saved once. A list that stays empty leaves its rule deleted.
     */
    private static void wfOpRegister(String number, List<String> writeOffOps, List<String> reWriteOffOp) {
        // 先删除所有动态注册
        OpBizRuleSetWriter.deleteOpBizRuleSet(number, WRITE_OFF_OP);
        OpBizRuleSetWriter.deleteOpBizRuleSet(number, BACK_WRITE_OFF_OP);
        // 再注册
        QFilter filter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", number);
        filter.and("writeofftype.writeofftype","=","A");
        DynamicObjectCollection opList = QueryServiceHelper.query("msmod_schemeset",
            "msmod_scheme_bill.writeoffop,msmod_scheme_bill.rewriteoffop",
            filter.toArray());
        for (DynamicObject op : opList) {
            String opString = op.getString("msmod_scheme_bill.writeoffop");
            String reWfOpString = op.getString("msmod_scheme_bill.rewriteoffop");
            writeOffOps.addAll(getSplitResult(opString));
            reWriteOffOp.addAll(getSplitResult(reWfOpString));
        }
        // The LinkedHashSet drops repeats but keeps first-seen order, so [a, b, a] is saved as [a,
        // b].
        if (CollectionUtils.isNotEmpty(writeOffOps)) {
            OpBizRuleSetWriter.saveOpBizRuleSet(number, WRITE_OFF_OP, new ArrayList<>(new LinkedHashSet<>(writeOffOps)));
        }
        if (CollectionUtils.isNotEmpty(reWriteOffOp)) {
            OpBizRuleSetWriter.saveOpBizRuleSet(number, BACK_WRITE_OFF_OP, new ArrayList<>(new LinkedHashSet<>(reWriteOffOp)));
        }
    }


    /**
     * Fee-share counterpart of wfOpRegister with the same delete, query and save steps, but over
     * type "B" schemes and the FeeShareOp and BackFeeShareOp rules. The caller's lists are
     * likewise extended in place, and a list that stays empty leaves its rule deleted.
     */
    private static void fsOpRegister(String number, List<String> writeOffOps, List<String> reWriteOffOp) {
        OpBizRuleSetWriter.deleteOpBizRuleSet(number, FEE_SHARE_OP);
        OpBizRuleSetWriter.deleteOpBizRuleSet(number, BACK_FEE_SHARE_OP);
        // 再注册
        QFilter filter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", number);
        filter.and("writeofftype.writeofftype","=","B");
        DynamicObjectCollection opList = QueryServiceHelper.query("msmod_schemeset", "msmod_scheme_bill.writeoffop,msmod_scheme_bill.rewriteoffop", filter.toArray());
        for (DynamicObject op : opList) {
            String opString = op.getString("msmod_scheme_bill.writeoffop");
            String reWfOpString = op.getString("msmod_scheme_bill.rewriteoffop");
            writeOffOps.addAll(getSplitResult(opString));
            reWriteOffOp.addAll(getSplitResult(reWfOpString));
        }
        if (CollectionUtils.isNotEmpty(writeOffOps)) {
            // As in wfOpRegister, repeats are dropped while first-seen order is kept.
            OpBizRuleSetWriter.saveOpBizRuleSet(number, FEE_SHARE_OP, new ArrayList<>(new LinkedHashSet<>(writeOffOps)));
        }
        if (CollectionUtils.isNotEmpty(reWriteOffOp)) {
            OpBizRuleSetWriter.saveOpBizRuleSet(number, BACK_FEE_SHARE_OP, new ArrayList<>(new LinkedHashSet<>(reWriteOffOp)));
        }
    }


    /**
     * Splits on commas and drops empty pieces without trimming, so "a,,b" gives [a, b] and "a, b"
     * gives [a, " b"]. Null or empty input gives an empty list.
     */
    private static List<String> getSplitResult(String writeOffOp) {
        if (StringUtils.isEmpty(writeOffOp)) {
            return new ArrayList<>();
        }
        String[] split = writeOffOp.split(",");
        List<String> strings = Arrays.asList(split);
        return strings.stream().filter(n -> StringUtils.isNotEmpty(n)).collect(Collectors.toList());
    }



}
