/*
 * Refreshes the current and remaining write-off quantities of the candidate objects in the match
 * groups from the database. It collects object and bill keys from all groups, records the bill
 * type on the shared type context and loads snapshots for those bills, then stops in manual mode.
 * Otherwise it runs one query for the bill type through the configured main-field calculation
 * plugin, keyed by the calc id field. It then recomputes each object's remaining quantity and
 * drops any object whose quantity reaches zero or fails its own check.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffBillGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.collections.CollectionUtils;

public class UpdateWriteOffNumberSetpAction extends AbstractWriteOffStepAction {

    /**
     * The step is skipped when the context has no match groups; otherwise the base class decides.
     */
    @Override
    protected boolean isSkipAction() {
        List<WriteOffMatchGroup> matchGroup = getExecuteContext().getMatchGroup();
        if (matchGroup == null || matchGroup.isEmpty()) {
            return true;
        }
        return super.isSkipAction();
    }

    @Override
    protected void doAction() {
        updateWriteOffNumber(getExecuteContext().getMatchGroup());
    }

    /**
     * The first group's bill type config is used for the query and snapshot load of every group in
     * the list.
     */
    public void updateWriteOffNumber(List<WriteOffMatchGroup> matchGroupList) {
        WriteOffTypeContext executeContext = getExecuteContext();

        if(CollectionUtils.isEmpty(matchGroupList)){
            return;
        }

        WriteOffBillConfig billTypeConfig = matchGroupList.get(0).getBillTypeConfig();

        // Object keys feed the quantity query and bill keys feed the snapshot load; duplicates are
        // kept as collected.
        List<Object> wfObIdList = new ArrayList<>(16);
        List<Object> wfBillIds = new ArrayList<>(16);

        for (WriteOffBillGroup matchGroup : matchGroupList) {
            List<WriteOffObject> writeOffObjects = matchGroup.getWriteOffObjects();
            for(WriteOffObject wfObj : writeOffObjects){
                wfObIdList.add(wfObj.getWriteOffObjectPk());
                wfBillIds.add(wfObj.getWriteOffBillPk());
            }
        }

        String reqbillEntity = billTypeConfig.getBillType();

        executeContext.setBillTypeKey(reqbillEntity);
        // Snapshots load before the manual-mode return, so the snapshot context is filled even
        // when quantities are not refreshed.
        executeContext.getSnapshotContext().loadSnapShootMap(wfBillIds,reqbillEntity);

        // 手动核销模式不更新核销数量
        if(executeContext.isManualWriteOff()){
            return;
        }

        Map<Object, BigDecimal> wfNumberMap = getWfNumberMap(billTypeConfig, wfObIdList);
        for (WriteOffBillGroup group : matchGroupList) {
            Iterator<WriteOffObject> iterator = group.getWriteOffObjects().iterator();
            while (iterator.hasNext()) {
                WriteOffObject writeOffObject = iterator.next();
                WriteOffObjectBase writeOffObjectBase = writeOffObject.getWriteOffObjectBase();
                // The quantity held before the refresh becomes the baseline for
                // setAssistWriteOffNumber; when it is zero, the current quantity is used instead.
                BigDecimal srcWfNumber = writeOffObjectBase.getWriteOffNumber();
                if(BigDecimal.ZERO.compareTo(srcWfNumber) == 0){
                    srcWfNumber = writeOffObjectBase.getCurWriteOffNumber();
                }

                BigDecimal newCurNumber = wfNumberMap.get(writeOffObject.getWriteOffObjectPk());
                writeOffObject.setCurWriteOffNumber(newCurNumber);


                // Remaining equals the fresh quantity minus what this context has already taken.
                // For example, 100 fresh and 30 taken leaves 70. An object left at exactly 0 is
                // removed from its group.
                BigDecimal newWfNumber =  newCurNumber.subtract(executeContext.getWriteOffQty(writeOffObject));
                writeOffObject.setWriteOffNumber(newWfNumber);
                if (BigDecimal.ZERO.compareTo(newWfNumber) == 0) {
                    iterator.remove();

                    continue;
                }
                // 校验数值是否需要添加进去
                if (!writeOffObject.checkWfNumber()) {
                    iterator.remove();
                    continue;
                }

                // Only objects that survive both removals get their assist quantity updated from
                // the new remaining value and the baseline.
                writeOffObjectBase.setAssistWriteOffNumber(newWfNumber, srcWfNumber);

            }

        }

    }

    /**
     * Maps each calc id to the quantity computed by the main-field plugin. One query selects the
     * id field plus the fields the plugin declares it needs. Ids not found by the query get no
     * entry.
     */
    private static Map<Object, BigDecimal> getWfNumberMap(WriteOffBillConfig writeOffBillConfig, List<Object> wfObjectIds) {
        Map<Object, BigDecimal> wfNumberMap = new HashMap<>(16);


        String wfCalcFieldIdName = writeOffBillConfig.getWfCalcFieldIdName();

        IWriteOffMainFieldCalPlugin mainFieldCalPlugin = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass();

        List<String> fields = mainFieldCalPlugin.calNeedFields();

        String billType = writeOffBillConfig.getBillType();

        String selectFields = BillFieldInfoManager.buildSelectField(billType,mainFieldCalPlugin.mainFieldEntry(),fields);

        QFilter wfObjectIdFilter = new QFilter(wfCalcFieldIdName, "in", wfObjectIds);

        DynamicObjectCollection queryBills = QueryServiceHelper.query(billType, wfCalcFieldIdName + "," + selectFields, wfObjectIdFilter.toArray());
        for (DynamicObject bill : queryBills) {
            BigDecimal wfNumber = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass().mainFieldCal(bill);

            wfNumberMap.put(bill.get(wfCalcFieldIdName), wfNumber);
        }

        return wfNumberMap;
    }

}
