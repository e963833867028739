/*
 * Holds the match service's reply, which fastjson builds from the JSON string in matchAndValidate.
 * The plugin treats code "0" as success and otherwise passes the whole object to
 * CommonHelper.getErrorMsg. data holds one Detail per matched pair, used to rewrite the record
 * entries. The no-argument constructors let fastjson create instances while parsing.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 期初预收匹配接口的返回结果
 */
public class WriteOffArResponse implements Serializable {

  private String code;
  private String errorInfo;
  private List<Detail> data;

  public WriteOffArResponse() {
  }

  public WriteOffArResponse(String code, String errorInfo, List<Detail> data) {
    this.code = code;
    this.errorInfo = errorInfo;
    this.data = data;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getErrorInfo() {
    return errorInfo;
  }

  public void setErrorInfo(String errorInfo) {
    this.errorInfo = errorInfo;
  }

  public List<Detail> getData() {
    return data;
  }

  public void setData(List<Detail> data) {
    this.data = data;
  }

  /**
   * The four old and source ids of a Detail are joined into the lookup key in updateArBillEntryId,
   * and newBillEntryId is the value written back.
   */
  public static class Detail implements Serializable {

    /**
     * Replaces the entry's assbillentryid after a successful match.
     */
    private Long newBillEntryId;
    private Long oldBillEntryId;
    /**
     * Matched against the entry's assbillid, with oldBillEntryId matched against assbillentryid.
     */
    private Long oldBillId;
    /**
     * Matched against the entry's billid and billentryid.
     */
    private Long sourceBillId;
    private Long sourceBillEntryId;

    public Detail(Long oldBillId, Long oldBillEntryId, Long sourceBillId, Long sourceBillEntryId,
        Long newBillEntryId) {
      this.oldBillId = oldBillId;
      this.oldBillEntryId = oldBillEntryId;
      this.sourceBillId = sourceBillId;
      this.sourceBillEntryId = sourceBillEntryId;
      this.newBillEntryId = newBillEntryId;
    }

    public Detail() {
    }

    public Long getNewBillEntryId() {
      return newBillEntryId;
    }

    public void setNewBillEntryId(Long newBillEntryId) {
      this.newBillEntryId = newBillEntryId;
    }

    public Long getOldBillEntryId() {
      return oldBillEntryId;
    }

    public void setOldBillEntryId(Long oldBillEntryId) {
      this.oldBillEntryId = oldBillEntryId;
    }

    public Long getOldBillId() {
      return oldBillId;
    }

    public void setOldBillId(Long oldBillId) {
      this.oldBillId = oldBillId;
    }

    public Long getSourceBillId() {
      return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
      this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
      return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
      this.sourceBillEntryId = sourceBillEntryId;
    }
  }
}
