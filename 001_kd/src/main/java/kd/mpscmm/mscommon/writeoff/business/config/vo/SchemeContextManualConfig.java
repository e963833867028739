/*
 * Holds the same scheme settings as plain in-memory fields for manual write-off, filled through
 * setters instead of read from a data row. It also carries a write-off date and a manual-whole
 * flag. The mode defaults to the flow constant but can be overwritten. The sort number is always
 * zero.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.Date;

import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

@SdkDeprecated
public class SchemeContextManualConfig implements SchemeContextConfig {
    private boolean whole;
    private boolean lastWhole;
    private boolean single;
    private boolean equalsFirst;
    private boolean onlyEquals;
    /**
     * Defaults to the flow mode, so an instance whose setWfMode is never called reports the same
     * mode as the row-backed flow config.
     */
    private String wfMode = CommonConst.WF_MODE_FLOW;
    //核销日期
    private Date writeOffDate;

    //手工核销是否全部核销
    private boolean manualWhole;

    @Override
    public Date getWriteOffDate() {
        return writeOffDate;
    }

    @SdkDeprecated
    public void setWriteOffDate(Date writeOffDate) {
        this.writeOffDate = writeOffDate;
    }

    @Override
    public boolean isManualWhole() {
        return manualWhole;
    }

    @Override
    @SdkDeprecated
    public void setManualWhole(boolean manualWhole) {
        this.manualWhole = manualWhole;
    }

    @Override
    public String getWfMode() {
        return wfMode;
    }

    @SdkDeprecated
    public void setWfMode(String wfMode) {
        this.wfMode = wfMode;
    }

    /**
     * 参与核销单据排序号
     */
    @Override
    public int getSort() {
        // Constant zero: manual configs carry no ordering, so every instance compares equal by
        // sort number.
        return 0;
    }

    /**
     * 是否全额核销
     */
    @Override
    public boolean isWhole() {
        return whole;
    }

    @SdkDeprecated
    public void setWhole(boolean whole) {
        this.whole = whole;
    }

    /**
     * 核销方案是否单边核销
     */
    @Override
    public boolean isSingle() {
        return single;
    }

    @SdkDeprecated
    public void setSingle(boolean single) {
        this.single = single;
    }

    /**
     * 核销是否先核同币种
     */
    @Override
    public boolean isEqualsFirst() {
        return equalsFirst;
    }

    @SdkDeprecated
    public void setEqualsFirst(boolean equalsFirst) {
        this.equalsFirst = equalsFirst;
    }

    /**
     * 是否仅核销同币种
     */
    @Override
    public boolean isOnlyEquals() {
        return onlyEquals;
    }

    @SdkDeprecated
    public void setOnlyEquals(boolean onlyEquals) {
        this.onlyEquals = onlyEquals;
    }

    /**
     * 核销方案单据ID
     */
    @Override
    public long getSchemeId() {
        return schemeId;
    }

    @SdkDeprecated
    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * Declared after its accessors; as a primitive it reads 0 until setSchemeId is called.
     */
    private long schemeId;

    /**
     * 是否最后全额核销
     */
    @Override
    public boolean isLastWhole() {
        return lastWhole;
    }

    @SdkDeprecated
    public void setLastWhole(boolean lastWhole) {
        this.lastWhole = lastWhole;
    }


    @Deprecated
    boolean hasExecute = false;

    @Deprecated
    @Override
    public boolean hasExcuteLastWhole() {
        return hasExecute;
    }

    @Deprecated
    @Override
    @SdkDeprecated
    public void setHasExcuteLastWhole(boolean hasExcuteLastWhole) {
        hasExecute = hasExcuteLastWhole;
    }

}
