/*
 * Holds one match condition, made of a value, a name and a comparison operator;
 * IMatchPlugin.matchCompare reads the value and the operator.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 获取源表辅助匹配字段的参数组装
 */
@SdkDeprecated
public class MatchPluginResult {

    private String matchValue;
    private String matchName;
    /**
     * The default is "=", so a result whose operator is never set is checked for equality.
     * matchValue and matchName stay null until they are set.
     */
    private String comparison = "=";

    public String getMatchValue() {
        return matchValue;
    }
    @SdkDeprecated
    public void setMatchValue(String matchValue) {
        this.matchValue = matchValue;
    }

    public String getMatchName() {
        return matchName;
    }

    @SdkDeprecated
    public void setMatchName(String matchName) {
        this.matchName = matchName;
    }

    public String getComparison() {
        return comparison;
    }

    public void setComparison(String comparison) {
        this.comparison = comparison;
    }
}
