/*
 * Holds the unmatch request body, with the same shape as SalOrderArMatchParam: an operate value, a
 * uniqueId and a list of rows, here SalOrderArUnMatchDetailParam.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

import java.util.List;

/**
 * 期初预收款销售订单解匹配接口的入参
 */
public class SalOrderArUnMatchParam {

  private String operate;
  private String uniqueId;
  private List<SalOrderArUnMatchDetailParam> details;

  public String getOperate() {
    return operate;
  }

  public void setOperate(String operate) {
    this.operate = operate;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public void setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
  }

  public List<SalOrderArUnMatchDetailParam> getDetails() {
    return details;
  }

  public void setDetails(List<SalOrderArUnMatchDetailParam> details) {
    this.details = details;
  }

  @Override
  public String toString() {
    // Log output uses the prefix SalOrderUnMatchParam, not the class name.
    return "SalOrderUnMatchParam{" + "operate='" + operate + '\'' + ", uniqueId='" + uniqueId + '\''
        + ", details=" + details + '}';
  }
}
