/*
 * Holds the match request body: operate is "match" or "matchvalidate" from the plugin, uniqueId is
 * the hash of the sorted batch numbers, and details holds one row per record entry. fastjson turns
 * it into the service's single string argument.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

import java.util.List;

/**
 * 期初预收款销售订单匹配接口的入参
 */
public class SalOrderArMatchParam {

  private String operate;
  private String uniqueId;
  private List<SalOrderArMatchDetailParam> details;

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

  public List<SalOrderArMatchDetailParam> getDetails() {
    return details;
  }

  public void setDetails(List<SalOrderArMatchDetailParam> details) {
    this.details = details;
  }

  @Override
  public String toString() {
    // Log output uses the prefix SalOrderMatchParam.
    return "SalOrderMatchParam{" + "operate='" + operate + '\'' + ", uniqueId='" + uniqueId + '\''
        + ", details=" + details + '}';
  }
}
