/*
 * Immutable description of one quantity field pair to write back: a unit-quantity field and a
 * base-unit quantity field, each with its database column and unit field, plus whether the
 * write-off quantity is added or subtracted. The plugins build lists of these and pass them to
 * AgencyWriteOffHelper's write-back SQL builders.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

/**
 * 一个需要反写的数量字段：单位数量字段和基本单位数量字段成对反写。
 * 核销数量是基本单位数量，基本单位列直接加减；单位列按分录的单位数量/基本数量换算，并按单位精度舍入。
 */
public class FieldWriteBackEntity {

    /**
     * 单位数量字段标识
     */
    private final String field;
    /**
     * 单位数量字段的数据库列
     */
    private final String dbColumn;
    /**
     * 单位数量对应的计量单位字段标识
     */
    private final String unitField;
    /**
     * 基本单位数量字段标识
     */
    private final String baseField;
    /**
     * 基本单位数量字段的数据库列
     */
    private final String baseDbColumn;
    /**
     * 基本单位字段标识
     */
    private final String baseUnitField;
    /**
     * 加或减
     */
    private final FormulaTypeEnum formulaType;

    /**
     * Arguments are stored as given, with no null or blank checks, so callers must supply every
     * field key, column and unit key; all fields are final, so an instance cannot change after
     * construction.
     */
    public FieldWriteBackEntity(String field, String dbColumn, String unitField, String baseField,
        String baseDbColumn, String baseUnitField, FormulaTypeEnum formulaType) {
        this.field = field;
        this.dbColumn = dbColumn;
        this.unitField = unitField;
        this.baseField = baseField;
        this.baseDbColumn = baseDbColumn;
        this.baseUnitField = baseUnitField;
        this.formulaType = formulaType;
    }

    public String getField() {
        return field;
    }

    public String getDbColumn() {
        return dbColumn;
    }

    public String getUnitField() {
        return unitField;
    }

    public String getBaseField() {
        return baseField;
    }

    public String getBaseDbColumn() {
        return baseDbColumn;
    }

    public String getBaseUnitField() {
        return baseUnitField;
    }

    public FormulaTypeEnum getFormulaType() {
        return formulaType;
    }
}
