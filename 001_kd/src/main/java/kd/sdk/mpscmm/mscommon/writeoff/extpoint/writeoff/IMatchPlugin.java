/*
 * Deprecated extension point for a write-off match scheme. Implementations can choose a BOTP track
 * relation between two bill configurations, limit which match rules apply, add match conditions
 * for each write-off object, or attach filters to queue groups through WriteOffGroupArgs. The
 * defaults return TRACK_NONE, return null or do nothing. Only matchCompare has logic of its own:
 * it tests a MatchPluginResult against a source column value.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 核销匹配方案的插件
 */
@SdkPublic
@SdkDeprecated
public interface IMatchPlugin extends IWriteOffBasePlugin {
    /**
     * 自动核销上游单据追踪关系的条件常量
     */
    String TRACK_UP = "trackup";
    /**
     * Together with TRACK_UP, these are the values botpTrackRelation is expected to return.
     */
    String TRACK_DOWN = "trackdown";
    String TRACK_NONE = "trackNone";

    /**
     * 自定义两个单据关联的条件
     * @param srcConfigObj 源单据配置
     * @param tgtConfigObj 目标单据配置
     * @return 追踪关系，默认 TRACK_NONE
     */
    default String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
        return TRACK_NONE;
    }

    /**
     * 设置只有在哪些匹配规则下可以参与核销，不设置则参与所有规则
     * @return 匹配规则ID集合
     */
    default Set<Long> getMachRuleIds() {
        return null;
    }

    /**
     * 设置核销时追加的匹配条件
     * @param object 核销对象
     * @return 匹配条件
     */
    default List<MatchPluginResult> matchCondition(WriteOffObjectArgs object) {
        return null;
    }

    /**
     * 批量设置每个参与队列的核销逻辑
     * @param srcAlias 源表标识
     * @param writeOffQueues 核销分组
     */
    default void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> writeOffQueues) {

    }

    /**
     * 设置核销时追加的筛选条件
     * @param object 匹配值
     * @param targetData 目标实体
     * @param matchList 目标分录标识
     * @return 筛选条件
     */
    default QFilter getMatchFilter(Object object, String targetData, String matchList) {
        return null;
    }

    /**
     *
     * @param response 解析后的匹配条件
     * @param expposedColumnValue 源表核销关联辅助匹配列的值
     * @return 是否匹配
     */
    @Deprecated
    default Boolean matchCompare(MatchPluginResult response, Object expposedColumnValue) {
        String matchValue = response.getMatchValue();
        String comparison = response.getComparison();
        // The ordering compares strings, not numbers. For matchValue "5" and column value 10, "5"
        // is compared with "10", which gives a positive result, so ">" holds. A null column value
        // becomes the text "null", and matchValue must not be null.
        int compared = matchValue.compareTo(String.valueOf(expposedColumnValue));
        // comparison must not be null, because a switch on a null String throws
        // NullPointerException; MatchPluginResult sets it to "=" by default.
        switch (comparison) {
            case "=":
                return matchValue.equals(String.valueOf(expposedColumnValue));
            case ">":
                return compared > 0;
            case "<":
                return compared < 0;
            case ">=":
                return compared >= 0;
            case "<=":
                return compared <= 0;
            case "!=":
                return compared != 0;
            // Any operator not listed above counts as a match.
            default:
                return Boolean.TRUE;
        }
    }

}
