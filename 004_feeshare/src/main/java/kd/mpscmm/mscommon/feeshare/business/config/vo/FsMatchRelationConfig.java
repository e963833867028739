/*
 * Holds one source-to-target bill pairing of a fee-share match rule, built by build from a
 * relation entry row, its parent rule row and the row's match conditions. The order of the
 * conditions matters, because buildMatchRuleFilter and getHintFilter read a group's match keys by
 * condition position, so key i must belong to condition i. buildMatchRuleFilter turns each
 * condition and its key value into one filter. getHintFilter gathers the hint-flagged conditions
 * into a data table and passes it to MatcherUtil to build query filters. clone copies the
 * condition list deeply, while the other references stay shared.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FsDataTable;
import kd.mpscmm.mscommon.feeshare.common.util.MatcherUtil;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.AbstractWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 分摊类型匹配关系配置
 */
public class FsMatchRelationConfig implements Cloneable {

    protected static final Log logger = LogFactory.getLog(FsMatchRelationConfig.class);

    private Long wfTypeId;

    private Long matchId;

    private Long matchEntryId;

    private String srcBillTypeKey;

    private String targetBillTypeKey;

    private String srcBillType;

    private String targetBillType;

    /**
     * Assigned only in build, and a clone shares the same rule object.
     */
    private FsMatchRuleConfig matchRuleConfig = null;

    /** 核销条件集合 */
    private List<FsMatchConditionConfig> matchConditionConfigs;

    /** 穿透关系 */
    private String trackRelation = null;

    /**
     * 构建核销关系配置信息
     *
     * @param matchRuleConfig 单据匹配方案配置
     * @param matchRelation   核销关系
     * @return 单据匹配关系配置信息
     */
    static FsMatchRelationConfig build(FsMatchRuleConfig matchRuleConfig, DynamicObject matchRelation) {
        FsMatchRelationConfig matchRelationConfig = new FsMatchRelationConfig();
        matchRelationConfig.matchRuleConfig = matchRuleConfig;
        // 源单据
        DynamicObject srcBillTypeObject = matchRelation.getDynamicObject("srcbilltype");
        //源单据标识
        String srcBillTypeKey = CommonHelper.getWfBillKey(srcBillTypeObject);
        matchRelationConfig.setSrcBillTypeKey(srcBillTypeKey);

        // Stays null when no source bill type is set; a set type must reference a wfbill, whose
        // number becomes the bill type that the conditions and filters use.
        String srcBillType = srcBillTypeObject == null ? null : srcBillTypeObject.getDynamicObject("wfbill").getString("number");
        matchRelationConfig.setSrcBillType(srcBillType);

        //核销类型
        DynamicObject parent = (DynamicObject) matchRelation.getParent();
        // The relation row is a child entry, and its parent rule row supplies the match id and the
        // write-off type id.
        DynamicObject wfType = parent.getDynamicObject("writeofftype");
        matchRelationConfig.setMatchId((Long) parent.getPkValue());
        matchRelationConfig.setWfTypeId((Long) wfType.getPkValue());
        matchRelationConfig.setMatchEntryId((Long) matchRelation.getPkValue());

        // 目标单据
        DynamicObject targetBillTypeObject = matchRelation.getDynamicObject("targetbilltype");
        //目标单据标识
        String targetBillTypeKey = CommonHelper.getWfBillKey(targetBillTypeObject);
        matchRelationConfig.setTargetBillTypeKey(targetBillTypeKey);

        String targetBillType = targetBillTypeObject == null ? null : targetBillTypeObject.getDynamicObject("wfbill").getString("number");
        matchRelationConfig.setTargetBillType(targetBillType);

        // 此匹配关系下的核销匹配条件
        DynamicObjectCollection conditions = matchRelation.getDynamicObjectCollection("matchcditsubentry");
        List<FsMatchConditionConfig> matchConditionConfigs = new ArrayList<>(16);
        // Each condition receives both bill types; the list follows the subentry row order, which
        // fixes the match-key index that each condition uses later.
        for (DynamicObject matchCondition : conditions) {
            FsMatchConditionConfig conditionConfig = FsMatchConditionConfig.build(matchCondition);
            conditionConfig.setSrcBillType(srcBillType);
            conditionConfig.setTargetBillType(targetBillType);
            matchConditionConfigs.add(conditionConfig);
        }
        matchRelationConfig.setMatchConditionConfigs(matchConditionConfigs);

        return matchRelationConfig;
    }

    @Override
    public FsMatchRelationConfig clone() {
        FsMatchRelationConfig config;
        try {
            // The shallow copy shares the scalar fields and matchRuleConfig with the original.
            config = (FsMatchRelationConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // Cloning each condition lets a copy's conditions change without touching the original's.
        if (matchConditionConfigs != null) {
            List<FsMatchConditionConfig> list = new ArrayList<FsMatchConditionConfig>(16);
            for (FsMatchConditionConfig matchConditionConfig : matchConditionConfigs) {
                list.add(matchConditionConfig.clone());
            }
            config.matchConditionConfigs = list;
        }
        return config;
    }

    /**
     * 获取匹配条件关联字段
     */
    public List<String> getMatchCondtionFields() {
        // Returns one source field key per condition, in condition order.
        return matchConditionConfigs.stream().map(FsMatchConditionConfig::getSrcBillFieldKey)
                .collect(Collectors.toList());
    }

    public List<FsMatchConditionConfig> getMatchConditionConfigs() {
        return matchConditionConfigs;
    }

    /**
     * Private, so only build assigns the list; the getter hands out this same list.
     */
    private void setMatchConditionConfigs(List<FsMatchConditionConfig> matchConditionConfigs) {
        this.matchConditionConfigs = matchConditionConfigs;
    }

    public String getSrcBillTypeKey() {
        return srcBillTypeKey;
    }

    public void setSrcBillTypeKey(String srcBillTypeKey) {
        this.srcBillTypeKey = srcBillTypeKey;
    }

    public String getTargetBillTypeKey() {
        return targetBillTypeKey;
    }

    public void setTargetBillTypeKey(String targetBillTypeKey) {
        this.targetBillTypeKey = targetBillTypeKey;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public Long getMatchEntryId() {
        return matchEntryId;
    }

    public void setMatchEntryId(Long matchEntryId) {
        this.matchEntryId = matchEntryId;
    }

    public Long getMatchId() {
        return matchId;
    }

    public void setMatchId(Long matchId) {
        this.matchId = matchId;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public void setWfTypeId(Long wfTypeId) {
        this.wfTypeId = wfTypeId;
    }

    public List<FsMatchConditionConfig> getHintConfigs() {
        // Keeps only the conditions whose hint flag is set, preserving their order.
        return getMatchConditionConfigs().stream().filter(n -> n.getHint()).collect(Collectors.toList());
    }

    public boolean isOnHint() {
        List<FsMatchConditionConfig> hintConfigs = getHintConfigs();
        // True when at least one condition has its hint flag set.
        return hintConfigs != null && !hintConfigs.isEmpty();
    }

    @Override
    public String toString() {
        return "[srcBillType=" + srcBillType + ", targetBillType=" + targetBillType + "]";
    }
    /**
     * 获取提示查询过滤器
     * @param groups 需要查询的数据
     * @param wfMainFieldId 核销流水的字段
     * @return 提示查询过滤器
     */
    public List<QFilter> getHintFilter(List<FeeShareMatchGroup> groups, String wfMainFieldId) {
        List<FsMatchConditionConfig> hintFieldConfigs = matchConditionConfigs.stream().filter(n -> n.getHint())
                .collect(Collectors.toList());
        // The table columns are the source field keys of the hint conditions only, in condition
        // order.
        String[] hintFields = new String[hintFieldConfigs.size()];
        int index = 0;
        for (FsMatchConditionConfig hintConfig : hintFieldConfigs) {
            hintFields[index] = hintConfig.getSrcBillFieldKey();
            index++;
        }
        FsDataTable hintDataTable = FsDataTable.create(hintFields);
        // i counts every condition, hinted or not, because a group's match keys hold one value per
        // condition in that order.
        int i = 0;
        // 组装查询数据表
        for (FsMatchConditionConfig matchConditionConfig : matchConditionConfigs) {
            if (matchConditionConfig.getHint()) {
                // Row ids restart at 0 for each column, so row n of every column holds group n's
                // value; for example, two groups fill rows 0 and 1 of each hint column.
                long id = 0;
                for (FeeShareMatchGroup writeOffMatchGroup : groups) {
                    // 获取维度字段的值
                    Object dimValue = writeOffMatchGroup.getMatchKeys().get(i);
                    hintDataTable.addData(id, matchConditionConfig.getSrcBillFieldKey(), dimValue);
                    id++;
                }
            }
            i++;
        }
        return MatcherUtil.buildQueryFilter(hintFieldConfigs, hintDataTable, wfMainFieldId);
    }

    /**
     * 构建匹配规则过滤器
     *
     * @param matchGroup   核销数据组
     * @param matchWfFieldId 被匹配数据在核销流水中对应的字段
     * @param isDBFilter   是否为数据库查询
     * @return 核销引擎过滤器集合
     */
    public List<IWFFilter> buildMatchRuleFilter(FeeShareMatchGroup matchGroup, String matchWfFieldId, boolean isDBFilter) {
        List<FsMatchConditionConfig> conditions = getMatchConditionConfigs();
        String targetBillType = getTargetBillType();
        // Receives one entry per condition, in condition order.
        List<IWFFilter> filters = new ArrayList<>(16);
        List<Object> matchKeys = matchGroup.getMatchKeys();
        // Index i pairs condition i with match key i of the group.
        for (int i = 0; i < conditions.size(); i++) {
            FsMatchConditionConfig config = conditions.get(i);
            // 核销匹配字段
            String fieldKey = config.getTargetBillFieldKey();
            // 目标单据字段
            IDataEntityProperty tgtPropType = config.getTgtPropType();
            // 比较符
            String comparison = config.comparisonResver();
            // 如果不是集合属性（控制属性）时；如果是数据属性字段用masterid（基础资料/基础资料-变更控制属性），则拼接字段
            if (MatcherUtil.isUseMasterid(tgtPropType) && !(tgtPropType instanceof ItemClassProp)) {
                // The comparison then runs on the master id of the referenced record instead of
                // its own id.
                fieldKey = fieldKey + ".masterid";
            }
            // 数据的值
            Object dataValue = matchKeys.get(i);
            // A DynamicObject key is reduced to its primary key, which is compared from here on,
            // while dataValue keeps the object for its display name.
            Object targetValue = DynamicObjectUtil.getObjectPk(dataValue);
            //应付单的来源单据id字段按字符串比较
            if ("ap_finapbill".equals(targetBillType)
                    && ("detailentry.e_sourcebillid".equals(fieldKey) || "detailentry.e_sourcebillentryid".equals(fieldKey))) {
                // For example, a key of 1001 is compared as "1001" on these two payable fields.
                targetValue = String.valueOf(targetValue);
            }
            IWFFilter filter = null;
            // 值为空时按空值匹配规则处理
            if (config.checkEmptyValue(targetValue)) {
                // With empty-equals set, an empty key matches records whose field is empty;
                // otherwise the condition gets a filter that matches nothing.
                if (config.getEmptyEqual()) {
                    filter = FilterFactory.createEqualsEmpty(fieldKey, tgtPropType, targetValue);
                } else {
                    filter = FilterFactory.createFalse();
                }
            } else if(targetValue instanceof FsLargeTextValue){
                FsLargeTextValue text = (FsLargeTextValue)targetValue;
                List<Long> entryIds = text.getEntryIds();
                // Entry ids take priority over header ids, and ids decide only when there are no
                // entry ids; a value holding neither gets a never-matching filter.
                if(entryIds!=null && !entryIds.isEmpty()){
                    if("cal_costrecord_subentity".equals(targetBillType)){
                        //费用承担明细的id字段不是核销流水的id，而是bizbillentryid
                        filter = new WFMatchFilter("entry.bizbillentryid","in",text.getEntryIds());
                    }else{
                        // Other targets match the entry ids against the write-off field the caller
                        // names.
                        filter = new WFMatchFilter(matchWfFieldId,"in",text.getEntryIds());
                    }
                }else{
                    List<Long> ids = text.getIds();
                    if(ids!=null && !ids.isEmpty()){
                        if("cal_costrecord_subentity".equals(targetBillType)){
                            //费用承担明细的id字段不是核销流水的id，而是bizbillid
                            filter = new WFMatchFilter("bizbillid","in",text.getIds());
                        }else{
                            filter = new WFMatchFilter("id","in",text.getIds());
                        }
                    }else{
                        filter = FilterFactory.createFalse();
                    }
                }
            } else if (targetValue instanceof List && "=".equals(comparison)) {
                // 如果值为集合时
                filter = new WFMatchFilter(fieldKey, "in", targetValue);
            } else if (isDBFilter && tgtPropType instanceof ItemClassProp) {
                // 数据库查询且目标字段为类型属性时，按控制数据主键集合过滤
                IDataEntityProperty srcProp = config.getSrcPropType();
                // Customer and supplier keys widen to the master id plus every record id that
                // shares it, while other source basedata keeps its single value under "in".
                if (srcProp instanceof BasedataProp) {
                    String srcEntity = ((BasedataProp) srcProp).getBaseEntityId();
                    if ("bd_customer".equals(srcEntity)) {
                        targetValue = getControlDataIds("bd_customer", targetValue);
                    } else if ("bd_supplier".equals(srcEntity)) {
                        targetValue = getControlDataIds("bd_supplier", targetValue);
                    }
                    filter = new WFMatchFilter(fieldKey, "in", targetValue);
                }
            } else {
                // 构造过滤器
                filter = new WFMatchFilter(fieldKey, comparison, targetValue);
            }
            filters.add(filter);
            // Filters that carry info get a readable description made of the target field name,
            // the comparison and the key's display name, or empty text when there is no name.
            if (filter instanceof AbstractWFFilter) {
                // 获取核销条件 WriteOffMatchConditionInfo
                WriteOffMatchConditionInfo matchCondition = new WriteOffMatchConditionInfo();
                matchCondition.setPropName(config.getTargetBillFieldName());
                matchCondition.setComparison(comparison);
                // 取字段值的显示名称
                Object name = DynamicObjectUtil.getObjectName(dataValue);
                matchCondition.setValue(name == null ? "" : name.toString());
                ((AbstractWFFilter) filter).setInfo(matchCondition);
            }
        }
        return filters;
    }

    /**
     * Loads from cache each record of the entity whose masterid equals the value and returns their
     * ids plus the value itself, so the set always holds at least the master id.
     */
    private Set<Object> getControlDataIds(String dataEntity, Object masterid) {
        Map<Object, DynamicObject> values = BusinessDataServiceHelper.loadFromCache(dataEntity, "id",
                new QFilter("masterid", "=", masterid).toArray());
        Set<Object> ids = new HashSet<Object>(16);
        ids.add(masterid);
        ids.addAll(values.keySet());
        return ids;
    }

    public FsMatchRuleConfig getMatchRuleConfig() {
        return matchRuleConfig;
    }

    public String getTrackRelation() {
        return trackRelation;
    }

    public void setTrackRelation(String trackRelation) {
        this.trackRelation = trackRelation;
    }

}
