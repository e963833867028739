package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 收款单变更（匹配、反匹配）接口的返回结果
 */
public class WriteOffResponse implements Serializable {

  /**
   * Used for the message only when details is null.
   */
  private String errMsg;
  /**
   * One Detail per failed bill.
   */
  private List<Detail> details;

  public String getErrMsg() {
    return errMsg;
  }

  public void setErrMsg(String errMsg) {
    this.errMsg = errMsg;
  }

  public List<Detail> getDetails() {
    return details;
  }

  public void setDetails(List<Detail> details) {
    this.details = details;
  }

  /**
   * A bill number with the reason it failed.
   */
  public static class Detail implements Serializable {

    private String billno;
    private String errMsg;

    public String getBillno() {
      return billno;
    }

    public void setBillno(String billno) {
      this.billno = billno;
    }

    public String getErrMsg() {
      return errMsg;
    }

    public void setErrMsg(String errMsg) {
      this.errMsg = errMsg;
    }
  }
}
