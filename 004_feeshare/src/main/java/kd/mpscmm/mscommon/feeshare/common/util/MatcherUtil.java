/*
 * Turns each match condition into one QFilter on the target bill, built from the source values
 * collected in an FsDataTable, and returns the filters as a list for the caller to apply together.
 * Equality conditions go through buildEqualsFilter, which prefers ids carried in large-text values
 * over plain values. A condition whose source values are all empty can replace the whole result.
 */
package kd.mpscmm.mscommon.feeshare.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsLargeTextValue;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsMatchConditionConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FsDataTable;
import kd.mpscmm.mscommon.writeoff.business.engine.core.sort.CommonComparator;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;

/**
 * 分摊匹配帮助类：按匹配条件把源单的匹配值组装成目标单据的查询条件
 */
public class MatcherUtil {

    /**
     * 物料、客户、供应商等按主数据（masterid）匹配
     */
    public static boolean isUseMasterid(IDataEntityProperty property) {
        // Delegates to the write-off module's version, so both modules decide masterid matching
        // the same way.
        return kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil.isUseMasterid(property);
    }

    /**
     * 构建查询条件，大文本匹配值按目标单据的主键过滤
     */
    public static List<QFilter> buildQueryFilter(List<FsMatchConditionConfig> matchConditionConfigs, FsDataTable dataTable) {
        // With "id" as the row id field, entry ids from large-text values are also matched against
        // the header id.
        return buildQueryFilter(matchConditionConfigs, dataTable, "id");
    }

    /**
     * 构建查询条件：条件读作“目标单字段 比较符 源单字段值”，各源值合起来确定目标字段的取值范围
     *
     * @param matchConditionConfigs 匹配条件
     * @param dataTable 源单各行的匹配值
     * @param wfMainFieldId 目标单据核销主字段所在行的ID字段，大文本匹配值（{id:[],entryid:[]}）的分录id按它过滤
     */
    public static List<QFilter> buildQueryFilter(List<FsMatchConditionConfig> matchConditionConfigs, FsDataTable dataTable, String wfMainFieldId) {
        List<QFilter> filters = new ArrayList<>(16);
        for (FsMatchConditionConfig config : matchConditionConfigs) {
            List<Object> dimValues = dataTable.getDimValues(config.getSrcBillFieldKey());
            // When empty values may not match and every source value is empty, the loop stops and
            // returns only CommonHelper's empty filter. Filters already built for earlier
            // conditions are dropped.
            if (!config.getEmptyEqual() && config.checkAllEmptyValues(dimValues)) {
                return Collections.singletonList(CommonHelper.getEmptyFilter());
            }
            String targetField = config.getTargetBillFieldKey();
            if (isUseMasterid(config.getTgtPropType())) {
                targetField = targetField + ".masterid";
            }
            switch (config.getComparison()) {
                case "=":
                    filters.add(buildEqualsFilter(config, targetField, dimValues, wfMainFieldId));
                    break;
                case ">=":
                case ">":
                    // Sorts the list from getDimValues in place. The smallest value is the loosest
                    // lower bound: source values 5, 2 and 9 with ">=" give target >= 2.
                    dimValues.sort(CommonComparator.getInstance());
                    filters.add(new QFilter(targetField, config.getComparison(), dimValues.get(0)));
                    break;
                case "<=":
                case "<":
                    // Here the largest value is the loosest upper bound: 5, 2 and 9 with "<" give
                    // target < 9.
                    dimValues.sort(CommonComparator.getInstance());
                    filters.add(new QFilter(targetField, config.getComparison(), dimValues.get(dimValues.size() - 1)));
                    break;
                case "!=":
                    // 多个源值时不限制
                    if (dimValues.size() == 1) {
                        filters.add(new QFilter(targetField, "!=", dimValues.get(0)));
                    }
                    break;
                // An unknown comparison operator adds no filter, leaving that field unrestricted.
                default:
                    break;
            }
        }
        return filters;
    }

    /**
     * 相等条件：源值集合；允许空值相等且有空值时目标字段的空值也匹配；大文本值按其中的id过滤
     */
    private static QFilter buildEqualsFilter(FsMatchConditionConfig config, String targetField, List<Object> dimValues, String wfMainFieldId) {
        List<Object> entryIds = new ArrayList<>(16);
        List<Object> ids = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(dimValues.size());
        for (Object value : dimValues) {
            if (value instanceof FsLargeTextValue) {
                entryIds.addAll(((FsLargeTextValue) value).getEntryIds());
                ids.addAll(((FsLargeTextValue) value).getIds());
            } else {
                values.add(value);
            }
        }
        // Entry ids take precedence: when any value carries them, header ids and plain values are
        // ignored. Header ids are used only when no entry ids exist, and plain values only when
        // neither exists.
        if (!entryIds.isEmpty()) {
            return new QFilter(wfMainFieldId, "in", new HashSet<>(entryIds));
        }
        if (!ids.isEmpty()) {
            return new QFilter("id", "in", new HashSet<>(ids));
        }
        // Adds the configured empty values so that target rows with an empty field also match. The
        // HashSet then removes duplicates, so [A, A] becomes {A}.
        if (config.getEmptyEqual() && config.checkEmptyValues(values)) {
            values.addAll(config.getEmptyValue());
        }
        return new QFilter(targetField, "in", new HashSet<>(values));
    }
}
