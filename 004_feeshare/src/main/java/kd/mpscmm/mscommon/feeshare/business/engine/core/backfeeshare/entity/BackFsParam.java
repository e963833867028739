/*
 * Serializable parameter bean for the reversal services: plain fields with getters and setters and
 * no validation. ReFeeShareDelRecordService reads billNumber, recordIds and chargeOff from it.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 反分摊最终一致性服务参数：回退反写、反分摊插件、删除（或冲销）分摊记录
 */
public class BackFsParam implements Serializable {

    /**
     * A fixed value keeps serialized instances compatible as long as the field layout stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Database route key for the rollback SQL.
     */
    private String dbRout;

    /** 回滚SQL -> 参数 **/
    private Map<String, List<Object[]>> param;

    /** 分摊类型id#记录单标识 -> 序列化的记录 **/
    private Map<String, String[]> recordMap;

    /**
     * The getter returns Boolean and gives null until set; ReFeeShareDelRecordService treats null
     * as not charge-off.
     */
    private Boolean chargeOff;

    /** 分摊记录单标识 **/
    private String billNumber;

    /** 插件类名 **/
    private String value;

    private Long typeId;

    /**
     * Ids loaded with billNumber; ids that no longer exist simply load nothing.
     */
    private List<Object> recordIds;

    private Map<String, Object> paramMap;

    public String getDbRout() {
        return dbRout;
    }

    public void setDbRout(String dbRout) {
        this.dbRout = dbRout;
    }

    public Map<String, List<Object[]>> getParam() {
        return param;
    }

    public void setParam(Map<String, List<Object[]>> param) {
        this.param = param;
    }

    public Map<String, String[]> getRecordMap() {
        return recordMap;
    }

    public void setRecordMap(Map<String, String[]> recordMap) {
        this.recordMap = recordMap;
    }

    public Boolean getChargeOff() {
        return chargeOff;
    }

    public void setChargeOff(boolean chargeOff) {
        this.chargeOff = chargeOff;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public List<Object> getRecordIds() {
        return recordIds;
    }

    public void setRecordIds(List<Object> recordIds) {
        this.recordIds = recordIds;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
