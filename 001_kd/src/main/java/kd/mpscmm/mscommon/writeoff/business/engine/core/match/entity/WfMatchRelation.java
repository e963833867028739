/*
 * Holds one match relation row of a match rule. It stores the source and target bill keys and the
 * row's match conditions in row order. It turns source objects into per-condition match values,
 * and those values are used either to build database filters for querying target bills or to build
 * in-memory filters that test candidate targets. Condition order is the shared index: the i-th
 * match value always belongs to the i-th condition.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.AbstractWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.DataTable;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 匹配规则的一条匹配关系：源单据（核销单据别名）按匹配条件匹配目标单据。
 * 条件读作“目标单字段 比较符 源单字段值”
 */
public class WfMatchRelation {

    /**
     * Set from the row's "srcbilltype" object through CommonHelper.getWfBillKey, and likewise for
     * the target below.
     */
    private final String srcBillTypeKey;

    private final String targetBillTypeKey;

    /**
     * The order follows the "matchcditsubentry" rows. The other methods index keys and fields by
     * this position.
     */
    private final List<MatchConditionConfig> matchConditionConfigs = new ArrayList<>(4);

    private WfMatchRelation(DynamicObject relationRow) {
        this.srcBillTypeKey = CommonHelper.getWfBillKey(relationRow.getDynamicObject("srcbilltype"));
        this.targetBillTypeKey = CommonHelper.getWfBillKey(relationRow.getDynamicObject("targetbilltype"));
        for (DynamicObject conditionRow : relationRow.getDynamicObjectCollection("matchcditsubentry")) {
            matchConditionConfigs.add(MatchConditionConfig.build(conditionRow));
        }
    }

    /**
     * 匹配规则的全部匹配关系，按行顺序
     */
    public static List<WfMatchRelation> build(MatchRuleConfig matchRuleConfig) {
        // Returns one relation for each "matchrelationentry" row. A rule with no rows gives an
        // empty list.
        List<WfMatchRelation> relations = new ArrayList<>(4);
        for (DynamicObject relationRow : matchRuleConfig.getObj().getDynamicObjectCollection("matchrelationentry")) {
            relations.add(new WfMatchRelation(relationRow));
        }
        return relations;
    }

    public String getSrcBillTypeKey() {
        return srcBillTypeKey;
    }

    public String getTargetBillTypeKey() {
        return targetBillTypeKey;
    }

    public List<MatchConditionConfig> getMatchConditionConfigs() {
        return matchConditionConfigs;
    }

    /**
     * 源单对象的匹配值，与条件同序：基础资料取主键，物料、客户、供应商取主数据（masterid，普通对象上为“字段.masterid”）
     */
    public List<Object> getMatchKeys(WriteOffObjectBase srcObject) {
        // Produces exactly one key per condition, so the list lines up with matchConditionConfigs.
        List<Object> keys = new ArrayList<>(matchConditionConfigs.size());
        for (MatchConditionConfig config : matchConditionConfigs) {
            String fieldKey = config.getSrcBillFieldKey();
            boolean useMasterid = MatcherUtil.isUseMasterid(config.getSrcPropType());
            // When the source field needs masterid, a plain object is read directly at
            // "field.masterid". Any other object is read at the field itself, and the masterid is
            // taken from the returned DynamicObject below.
            Object value = useMasterid && srcObject.isPlainObj() ? srcObject.getValue(fieldKey + ".masterid") : srcObject.getValue(fieldKey);
            if (value instanceof DynamicObject && useMasterid) {
                value = ((DynamicObject) value).get("masterid");
            }
            // Each value is normalized through DynamicObjectUtil.getObjectPk, the same call the
            // filters use on target values.
            keys.add(DynamicObjectUtil.getObjectPk(value));
        }
        return keys;
    }

    /**
     * 查询目标单据的数据库条件：各源单对象的匹配值合起来确定目标字段的取值范围
     *
     * @param srcObjects 源单对象
     * @param targetIdField 目标单核销主字段所在行的ID字段
     */
    public List<QFilter> buildQueryFilter(List<WriteOffObjectBase> srcObjects, String targetIdField) {
        // The table's columns are the source field keys, in condition order.
        String[] fields = new String[matchConditionConfigs.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = matchConditionConfigs.get(i).getSrcBillFieldKey();
        }
        DataTable dataTable = DataTable.create(fields);
        for (WriteOffObjectBase srcObject : srcObjects) {
            List<Object> keys = getMatchKeys(srcObject);
            for (int i = 0; i < fields.length; i++) {
                // One cell goes in per source object and condition, keyed by the source primary
                // key. For example, 2 objects and 3 conditions add 6 cells.
                dataTable.addData(srcObject.getPkValue(), fields[i], keys.get(i));
            }
        }
        return MatcherUtil.buildQueryFilter(matchConditionConfigs, dataTable, targetIdField);
    }

    /**
     * 一组匹配值对目标对象的过滤器，每个条件一个：源值为空时，空值相等的条件匹配目标字段为空的对象，否则不匹配任何对象
     *
     * @param matchKeys 匹配值，与条件同序
     */
    public List<IWFFilter> buildMatchRuleFilter(List<Object> matchKeys) {
        List<IWFFilter> filters = new ArrayList<>(matchConditionConfigs.size());
        for (int i = 0; i < matchConditionConfigs.size(); i++) {
            MatchConditionConfig config = matchConditionConfigs.get(i);
            String fieldKey = config.getTargetBillFieldKey();
            Object key = matchKeys.get(i);
            IWFFilter filter;
            // An empty source value gets a special filter: targets with an empty field when
            // empty-equal is set, otherwise a filter that rejects every candidate.
            if (config.checkEmptyValues(Collections.singletonList(key))) {
                filter = config.getEmptyEqual() ? FilterFactory.createEqualsEmpty(fieldKey, config.getTgtPropType(), key) : FilterFactory.createFalse();
            } else {
                if (MatcherUtil.isUseMasterid(config.getTgtPropType())) {
                    // This mirrors getMatchKeys, which yields masterid values for such source
                    // fields. For example, "billentry.material" becomes
                    // "billentry.material.masterid", so both sides compare master ids.
                    fieldKey = fieldKey + ".masterid";
                }
                filter = new WFMatchFilter(fieldKey, config.getComparison(), key);
            }
            // The false, empty-equals and field-compare filters all extend AbstractWFFilter, so
            // each filter built here carries display info. That info uses the unsuffixed target
            // key and String.valueOf(key), which shows a null key as "null".
            if (filter instanceof AbstractWFFilter) {
                WriteOffMatchConditionInfo info = new WriteOffMatchConditionInfo();
                info.setPropName(config.getTargetBillFieldKey());
                info.setComparison(config.getComparison());
                info.setValue(String.valueOf(key));
                ((AbstractWFFilter) filter).setInfo(info);
            }
            filters.add(filter);
        }
        return filters;
    }
}
