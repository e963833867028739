/*
 * Holds one row of the match request: a sales order entry (the source* fields), the receivables
 * entry it is matched with (billId, billEntryId), and the amount. genServiceParam fills it from
 * one record entry, and fastjson serializes it through its getters.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

import java.math.BigDecimal;

public class SalOrderArMatchDetailParam {

  /**
   * Set to the fixed value "sm_salorder" by SalOrderArWriteOffPlugin.
   */
  private String sourceBillType;
  private Long sourceBillId;
  private Long sourceBillEntryId;
  private String sourceBillNo;
  private Long sourceBillEntrySeq;
  /**
   * Here billId and billEntryId identify the receivables bill, filled from the entry's assbillid
   * and assbillentryid, not the order.
   */
  private Long billId;
  private Long billEntryId;
  /**
   * Filled from the entry's asscurwfamount.
   */
  private BigDecimal matchAmt;

  public String getSourceBillType() {
    return sourceBillType;
  }

  public void setSourceBillType(String sourceBillType) {
    this.sourceBillType = sourceBillType;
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

  public String getSourceBillNo() {
    return sourceBillNo;
  }

  public void setSourceBillNo(String sourceBillNo) {
    this.sourceBillNo = sourceBillNo;
  }

  public Long getSourceBillEntrySeq() {
    return sourceBillEntrySeq;
  }

  public void setSourceBillEntrySeq(Long sourceBillEntrySeq) {
    this.sourceBillEntrySeq = sourceBillEntrySeq;
  }

  public Long getBillId() {
    return billId;
  }

  public void setBillId(Long billId) {
    this.billId = billId;
  }

  public Long getBillEntryId() {
    return billEntryId;
  }

  public void setBillEntryId(Long billEntryId) {
    this.billEntryId = billEntryId;
  }

  public BigDecimal getMatchAmt() {
    return matchAmt;
  }

  public void setMatchAmt(BigDecimal matchAmt) {
    this.matchAmt = matchAmt;
  }

  @Override
  public String toString() {
    // The log text begins with SalOrderMatchDetailParam, not with the class name, which matters
    // when searching logs.
    return "SalOrderMatchDetailParam{" + "sourceBillType='" + sourceBillType + '\'' + ", sourceBillId="
        + sourceBillId + ", sourceBillEntryId=" + sourceBillEntryId + ", sourceBillNo='" + sourceBillNo
        + '\'' + ", sourceBillEntrySeq=" + sourceBillEntrySeq + ", billId=" + billId + ", billEntryId="
        + billEntryId + ", matchAmt=" + matchAmt + '}';
  }
}
