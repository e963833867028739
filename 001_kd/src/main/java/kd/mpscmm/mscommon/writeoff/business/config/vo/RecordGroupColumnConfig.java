/*
 * Plain mutable holder for one split column of the record grouping config: the record field key,
 * its name, and the bound source-bill field, each null until set.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

/**
 * 核销记录分单配置的一个分单字段
 */
public class RecordGroupColumnConfig {
    /**
     * 核销记录字段标识
     */
    private String name;
    /**
     * 核销记录字段名称
     */
    private String recordFieldName;
    /**
     * 对应的源单字段，由通用映射绑定
     */
    private String srcField;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRecordFieldName() {
        return recordFieldName;
    }

    public void setRecordFieldName(String recordFieldName) {
        this.recordFieldName = recordFieldName;
    }

    public String getSrcField() {
        return srcField;
    }

    /**
     * Stores any value, including null, without checks.
     */
    public void setSrcField(String srcField) {
        this.srcField = srcField;
    }
}
