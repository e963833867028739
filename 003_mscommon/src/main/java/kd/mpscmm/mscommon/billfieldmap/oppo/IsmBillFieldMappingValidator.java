/*
 * Blocks deleting or disabling settlement bill mappings when that would leave a source bill with a
 * settle-judgment configuration but no enabled mapping. validate groups the batch's mappings that
 * target ism_billmapcfg by source bill number. It then queries ism_interorgsettlecfg for which of
 * those bills are configured, and queries sbs_billfieldmapping for enabled mappings outside the
 * batch. Each configured bill with no mapping left gets an error on all its batch entities, worded
 * according to the operation key.
 */
package kd.mpscmm.mscommon.billfieldmap.oppo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 结算单据映射配置删除、禁用校验
 **/
public class IsmBillFieldMappingValidator extends AbstractValidator {
    private static final String NUMBER = "number";

    @Override
    public void validate() {
        //map的key为来源对象的number，v为对应的dataEntity
        Map<String, List<ExtendedDataEntity>> sourceEntityMap = new HashMap<>(dataEntities.length);
        Set<Long> ids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            // 只有目标单据为结算单据的才进行校验
            DynamicObject fieldMapping = data.getDataEntity();
            // targetobj and sourcebill must be loaded by the operation plugin, since both are
            // dereferenced here.
            String targetEntity = fieldMapping.getDynamicObject("targetobj").getString(NUMBER);
            // 非结算单据的不进行校验
            if (!"ism_billmapcfg".equals(targetEntity)) {
                continue;
            }
            // Batch ids are collected so that the later query counts only mappings that remain
            // outside this operation.
            ids.add(fieldMapping.getLong("id"));
            String sourceBill = fieldMapping.getDynamicObject("sourcebill").getString(NUMBER);
            // Grouping by source bill lets all batch entities of one bill share a single error
            // message.
            sourceEntityMap.computeIfAbsent(sourceBill, k -> new ArrayList<>())
                    .add(data);
        }
        // With no settlement mappings in the batch there is nothing to check, and both queries are
        // skipped.
        if (sourceEntityMap.isEmpty()) {
            return;
        }
        Set<String> settleJudge = new HashSet<>(sourceEntityMap.size());
        // Only source bill numbers that appear in a settle-judgment configuration are collected.
        // The data set is closed in finally even when reading fails.
        DataSet dataSet = QueryServiceHelper.queryDataSet("IsmBillFieldMappingValidator", "ism_interorgsettlecfg", "bill.number as number", new QFilter("bill.number", "in", sourceEntityMap.keySet()).toArray(), null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                settleJudge.add(row.getString(NUMBER));
            }
        } catch (Exception e) {
            throw new KDBizException("dataSet iterator error :" + ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            dataSet.close();
        }
        // 有结算判定配置才校验
        if (settleJudge.isEmpty()) {
            return;
        }
        // Ids of the whole batch are excluded. So if bill X has exactly two enabled mappings and
        // both are deleted in one operation, no survivor is found and both fail.
        QFilter qFilter = new QFilter("targetobj.number", "=", "ism_billmapcfg")
                .and("sourcebill.number", "in", settleJudge)
                .and("id", "not in", ids)
                .and("isenable", "=", true);
        Set<String> canDisable = new HashSet<>(16);
        DataSet mapping = QueryServiceHelper.queryDataSet("IsmBillFieldMappingValidator", "sbs_billfieldmapping", "sourcebill.number as number", qFilter.toArray(), null);
        try {
            while (mapping.hasNext()) {
                Row row = mapping.next();
                canDisable.add(row.getString(NUMBER));
            }
        } catch (Exception e) {
            throw new KDBizException("dataSet iterator error :" + ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            mapping.close();
        }
        // Source bills without a settle-judgment configuration are dropped before errors are
        // added.
        Iterator<Map.Entry<String, List<ExtendedDataEntity>>> iterator = sourceEntityMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<ExtendedDataEntity>> entry = iterator.next();
            if (!settleJudge.contains(entry.getKey())) {
                iterator.remove();
            }
        }
        // 添加错误数据
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : sourceEntityMap.entrySet()) {
            // A bill is blocked when no enabled settlement mapping outside the batch remains for
            // it.
            if (!canDisable.contains(entry.getKey())) {
                String msg = getErrorMsg(entry.getKey());
                for (ExtendedDataEntity data : entry.getValue()) {
                    this.addErrorMessage(data, msg);
                }
            }
        }
    }

    private String getErrorMsg(String entityNumber) {
        String entityName = MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
        String opKey = this.getOperateKey();
        // For any operation key other than disable or delete, the message is an empty string.
        if ("disable".equals(opKey)) {
            return ResManager.loadKDString("禁用失败，“{0}”有结算判定配置，要保留一条启用的结算单据映射配置。", "MSCOMMON-E-821725", "mpscmm-mscommon-common", entityName);
        } else if ("delete".equals(opKey)) {
            return ResManager.loadKDString("删除失败，“{0}”有结算判定配置，要保留一条启用的结算单据映射配置。", "MSCOMMON-E-153338", "mpscmm-mscommon-common", entityName);
        }
        return "";
    }
}
