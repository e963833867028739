package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

/**
 * One request line per match-record entry of the unmatch call: the AR bill and the AR entry that
 * the match created (assbillid, assbillentryid).
 */
public class SalOrderArUnMatchDetailParam {

  private Long billId;
  private Long billEntryId;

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

  @Override
  public String toString() {
    return "SalOrderUnMatchDetailParam{" + "billId=" + billId + ", billEntryId=" + billEntryId + '}';
  }
}
