/*
 * Serializable carrier for the arguments of a fee-share KDTX service call. Each field has a plain
 * getter and setter with no checks, so an unset field stays null, or 0 for logId. Anything put
 * into the collection fields must itself be serializable for the parameter to be serialized.
 */
package kd.mpscmm.mscommon.feeshare.common.kdtxargs;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 费用分摊最终一致性服务参数：生成分摊记录、反写单据、分摊插件
 */
public class FsParam implements Serializable {

    /**
     * Fixed value, so instances already serialized stay readable. Changing it makes
     * deserialization of such data fail.
     */
    private static final long serialVersionUID = 1L;

    /** 分摊记录单标识 **/
    private String billNumber;

    /** 分摊记录id **/
    private List<Object> ids;

    /** 插件类名 **/
    private String value;

    private Long wfTypeId;

    /** 分摊方式：1 流程，2 手工，3 手工自动 **/
    private String isWfMode;

    private String dbRout;

    /** 反写SQL -> 参数 **/
    private Map<String, List<Object[]>> param;

    /**
     * A set, so repeated ids collapse to one.
     */
    private Set<Long> snapShootIds;

    /** 分摊类型id#记录单标识 -> 记录id **/
    private Map<String, List<Object>> recordMap;

    /**
     * Primitive, so it reads 0 when never set, unlike the boxed wfTypeId, which reads null.
     */
    private long logId;

    private Map<String, Object> wfExtParams;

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

    public String getIsWfMode() {
        return isWfMode;
    }

    public void setIsWfMode(String isWfMode) {
        this.isWfMode = isWfMode;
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

    public Set<Long> getSnapShootIds() {
        return snapShootIds;
    }

    public void setSnapShootIds(Set<Long> snapShootIds) {
        this.snapShootIds = snapShootIds;
    }

    public Map<String, List<Object>> getRecordMap() {
        return recordMap;
    }

    public void setRecordMap(Map<String, List<Object>> recordMap) {
        this.recordMap = recordMap;
    }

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
