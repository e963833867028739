/*
 * Holds three display strings for one match condition and joins them with single spaces in
 * toString.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

/**
 * 一个匹配条件的展示信息：目标字段名称、比较符、比较值的显示文本
 */
public class WriteOffMatchConditionInfo {

    private String propName;

    private String comparison;

    private String value;

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public void setComparison(String comparison) {
        this.comparison = comparison;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Any part that was never set prints as the text null, because string concatenation
        // renders a null reference that way.
        return propName + " " + comparison + " " + value;
    }
}
