/*
 * A serializable carrier handed to the write-off final-consistency services. It is a plain bean
 * with getters and setters and no checks, so any field a caller does not set stays null, except
 * logId, which stays 0.
 */
package kd.mpscmm.mscommon.writeoff.common.kdtxargs;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 核销最终一致性服务参数：保存核销记录、反写源单、核销插件、自动生成单据各服务共用，每个服务只读取自己需要的属性
 */
public class WfParam implements Serializable {

    /**
     * Changing this value makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 单据标识：核销记录单或自动生成单据的单据标识
     */
    private String billNumber;

    /**
     * 核销记录id
     */
    private List<Object> ids;

    /**
     * 插件类名
     */
    private String value;

    /**
     * 核销类型id
     */
    private Long wfTypeId;

    /**
     * 核销方式：1 流程、2 手工、3 自动手工
     */
    private String wfMode;

    /**
     * 数据库路由
     */
    private String dbRout;

    /**
     * 反写sql：key sql语句，value 每次执行的参数
     */
    private Map<String, List<Object[]>> param;

    /**
     * 本路由单据的快照id
     */
    private Set<Long> snapShootIds;

    /**
     * 核销记录id：key 核销类型id#记录单标识
     */
    private Map<String, List<Object>> recordMap;

    /**
     * 序列化的自动生成单据
     */
    private String[] autoBills;

    /**
     * 核销日志的任务分录id
     */
    private long logId;

    /**
     * Travels inside a serialized parameter, so every value put here must itself be serializable
     * or serialization fails.
     */
    private Map<String, Object> wfExtParams;

    /**
     * The same rule as wfExtParams applies: every value must be serializable.
     */
    private Map<String, Object> kdtxWfPluginParam;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public List<Object> getIds() {
        return ids;
    }

    public void setIds(List<Object> ids) {
        this.ids = ids;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public void setWfTypeId(Long wfTypeId) {
        this.wfTypeId = wfTypeId;
    }

    public String getWfMode() {
        return wfMode;
    }

    public void setWfMode(String wfMode) {
        this.wfMode = wfMode;
    }

    public String getDbRout() {
        return dbRout;
    }

    public void setDbRout(String dbRout) {
        this.dbRout = dbRout;
    }

    /**
     * Each Object[] is one set of bind values for its statement key, so a list of three arrays
     * means three executions.
     */
    public Map<String, List<Object[]>> getParam() {
        return param;
    }

    public void setParam(Map<String, List<Object[]>> param) {
        this.param = param;
    }

    public Set<Long> getSnapShootIds() {
        return snapShootIds;
    }

    public void setSnapShootIds(Set<Long> snapShootIds) {
        this.snapShootIds = snapShootIds;
    }

    /**
     * Keys join the type id and the record bill identifier with '#'; for example, type 100 and
     * record bill R give "100#R".
     */
    public Map<String, List<Object>> getRecordMap() {
        return recordMap;
    }

    public void setRecordMap(Map<String, List<Object>> recordMap) {
        this.recordMap = recordMap;
    }

    public String[] getAutoBills() {
        return autoBills;
    }

    public void setAutoBills(String[] autoBills) {
        this.autoBills = autoBills;
    }

    /**
     * Returns 0 when never set because the field is a primitive long, unlike wfTypeId, which is
     * null when unset.
     */
    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    public Map<String, Object> getWfExtParams() {
        return wfExtParams;
    }

    public void setWfExtParams(Map<String, Object> wfExtParams) {
        this.wfExtParams = wfExtParams;
    }

    public Map<String, Object> getKdtxWfPluginParam() {
        return kdtxWfPluginParam;
    }

    public void setKdtxWfPluginParam(Map<String, Object> kdtxWfPluginParam) {
        this.kdtxWfPluginParam = kdtxWfPluginParam;
    }
}
