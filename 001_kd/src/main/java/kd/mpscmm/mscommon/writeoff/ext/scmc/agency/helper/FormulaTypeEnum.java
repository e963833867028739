/*
 * Chooses whether a write-back adds or subtracts the write-off quantity; each constant carries the
 * SQL operator text placed between the column and the quantity.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

/**
 * 反写公式类型：反写字段加上或减去核销数量
 */
public enum FormulaTypeEnum {
    /**
     * 字段 = 字段 + 核销数量
     */
    ADD(" + "),
    /**
     * 字段 = 字段 - 核销数量
     */
    SUBTRACT(" - ");

    private final String operator;

    FormulaTypeEnum(String operator) {
        this.operator = operator;
    }

    /**
     * SQL运算符，两侧带空格
     */
    public String getOperator() {
        return operator;
    }
}
