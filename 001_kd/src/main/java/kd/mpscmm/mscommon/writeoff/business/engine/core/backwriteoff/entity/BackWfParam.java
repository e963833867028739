/*
 * Serializable parameter holder shared by the undo write-off services. It is filled through
 * setters, and each service reads only its own fields. Every field starts null and there is no
 * constructor, so readers must cope with unset values; each setter stores the given reference
 * without copying it.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Description:反核销最终一致性服务参数</p>
 * 删除核销记录、删除自动生成单据、反核销插件、反写源单各服务共用，每个服务只读取自己需要的属性。
 */
public class BackWfParam implements Serializable {

    /**
     * Fixed version id for Java serialization; every value set here, including the concrete Map,
     * List and Set instances, must itself be serializable for this object to serialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 单据标识：核销记录单或自动生成单据的单据标识
     */
    private String billNumber;

    /**
     * 反核销日志的任务分录id
     */
    private Long taskId;

    /**
     * 数据库路由
     */
    private String dbRout;

    /**
     * 反写sql：key sql语句，value 每次执行的参数
     */
    private Map<String, List<Object[]>> param;

    /**
     * 核销记录的加载字段（逗号分隔）
     */
    private String selectFields;

    /**
     * 序列化的核销记录：key 核销类别id#记录单标识，value 序列化文本
     */
    private Map<String, String[]> recordMap;

    /**
     * 是否冲销
     */
    private Boolean chargeOff;

    /**
     * 插件类名等附加值
     */
    private String value;

    /**
     * 核销类别id
     */
    private Long typeId;

    /**
     * 核销记录主键
     */
    private List<Object> recordIds;

    /**
     * 核销记录序列锁
     */
    private Set<String> wfRecordSeqLocks;

    /**
     * 冲销参数
     */
    private Map<String, Object> paramMap;

    /**
     * 需要删除的自动生成单据
     */
    private List<AutoBilParam> autoBilParams;

    /**
     * 反核销插件服务要执行的方法
     */
    private String pluginMethodName;

    /**
     * 被冲销的核销记录id
     */
    private Set<Long> verifyRecordIds;

    /**
     * 冲销生成的核销记录id
     */
    private List<Long> redVerifyRecordIds;

    public String getBillNumber() {
        return billNumber;
    }

    /**
     * Shared by several services, so the meaning of this value depends on which service reads it,
     * as the field comment lists.
     */
    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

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

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public Map<String, String[]> getRecordMap() {
        return recordMap;
    }

    public void setRecordMap(Map<String, String[]> recordMap) {
        this.recordMap = recordMap;
    }

    /**
     * A boxed Boolean that stays null until set, so unboxing it in a condition throws
     * NullPointerException if no caller set it.
     */
    public Boolean getChargeOff() {
        return chargeOff;
    }

    public void setChargeOff(Boolean chargeOff) {
        this.chargeOff = chargeOff;
    }

    public String getValue() {
        return value;
    }

    /**
     * Free-form text: the field comment names a plugin class name as one use, and nothing here
     * checks its form.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    /**
     * Ids are typed as Object here, while the charge-off id fields below use Long.
     */
    public List<Object> getRecordIds() {
        return recordIds;
    }

    public void setRecordIds(List<Object> recordIds) {
        this.recordIds = recordIds;
    }

    public Set<String> getWfRecordSeqLocks() {
        return wfRecordSeqLocks;
    }

    public void setWfRecordSeqLocks(Set<String> wfRecordSeqLocks) {
        this.wfRecordSeqLocks = wfRecordSeqLocks;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public List<AutoBilParam> getAutoBilParams() {
        return autoBilParams;
    }

    /**
     * Holds one entry per bill type and write-off type pair whose generated bills are to be
     * deleted.
     */
    public void setAutoBilParams(List<AutoBilParam> autoBilParams) {
        this.autoBilParams = autoBilParams;
    }

    public String getPluginMethodName() {
        return pluginMethodName;
    }

    public void setPluginMethodName(String pluginMethodName) {
        this.pluginMethodName = pluginMethodName;
    }

    public Set<Long> getVerifyRecordIds() {
        return verifyRecordIds;
    }

    /**
     * Charged-off record ids are kept as a set, so repeats collapse, while the red records created
     * by charge-off are a list in insertion order.
     */
    public void setVerifyRecordIds(Set<Long> verifyRecordIds) {
        this.verifyRecordIds = verifyRecordIds;
    }

    public List<Long> getRedVerifyRecordIds() {
        return redVerifyRecordIds;
    }

    public void setRedVerifyRecordIds(List<Long> redVerifyRecordIds) {
        this.redVerifyRecordIds = redVerifyRecordIds;
    }
}
