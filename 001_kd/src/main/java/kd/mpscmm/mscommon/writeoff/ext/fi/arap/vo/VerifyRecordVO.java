/*
 * Plain mutable holder that pairs a main bill entry with the entry it is verified against and
 * carries the differences to write back: quantity on each side, and amount, tax and price-tax
 * total each in original and local currency. Every field is a boxed Long or BigDecimal with no
 * default and no validation, so a value not set reads as null, not zero.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.vo;

import java.math.BigDecimal;

/**
 * 核销记录反写参数：一行核销记录对应的单据、分录及需反写的数量、金额
 */
public class VerifyRecordVO {

    /**
     * 主单据ID
     */
    private Long mainId;

    /**
     * 主单据分录ID
     */
    private Long mainEntryId;

    /**
     * 被核销单据ID
     */
    private Long asstId;

    /**
     * 被核销单据分录ID
     */
    private Long asstEntryId;

    /**
     * 价税合计差额
     */
    private BigDecimal verifyPriceTaxDiff;

    /**
     * 价税合计本位币差额
     */
    private BigDecimal verifyLocPriceTaxDiff;

    /**
     * 主单数量差额
     */
    private BigDecimal verifyMainQtyDiff;

    /**
     * 被核销单数量差额
     */
    private BigDecimal verifyAsstQtyDiff;

    /**
     * 金额差额
     */
    private BigDecimal verifyAmtDiff;

    /**
     * 金额本位币差额
     */
    private BigDecimal verifyLocAmtDiff;

    /**
     * 税额差额
     */
    private BigDecimal verifyTaxDiff;

    /**
     * 税额本位币差额
     */
    private BigDecimal verifyLocTaxDiff;

    /**
     * Ids are boxed, so unboxing an unset one into a primitive long throws NullPointerException.
     */
    public Long getMainId() {
        return mainId;
    }

    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }

    public Long getMainEntryId() {
        return mainEntryId;
    }

    public void setMainEntryId(Long mainEntryId) {
        this.mainEntryId = mainEntryId;
    }

    public Long getAsstId() {
        return asstId;
    }

    public void setAsstId(Long asstId) {
        this.asstId = asstId;
    }

    public Long getAsstEntryId() {
        return asstEntryId;
    }

    public void setAsstEntryId(Long asstEntryId) {
        this.asstEntryId = asstEntryId;
    }

    /**
     * Money differences have one field in original currency and a separate local-currency field,
     * while quantity differences are split by side instead. Callers must fill each matching pair
     * themselves, as nothing here derives one value from another.
     */
    public BigDecimal getVerifyPriceTaxDiff() {
        return verifyPriceTaxDiff;
    }

    public void setVerifyPriceTaxDiff(BigDecimal verifyPriceTaxDiff) {
        this.verifyPriceTaxDiff = verifyPriceTaxDiff;
    }

    public BigDecimal getVerifyLocPriceTaxDiff() {
        return verifyLocPriceTaxDiff;
    }

    public void setVerifyLocPriceTaxDiff(BigDecimal verifyLocPriceTaxDiff) {
        this.verifyLocPriceTaxDiff = verifyLocPriceTaxDiff;
    }

    /**
     * The main-side and verified-side quantity differences are independent fields, so they may
     * hold different values or signs.
     */
    public BigDecimal getVerifyMainQtyDiff() {
        return verifyMainQtyDiff;
    }

    public void setVerifyMainQtyDiff(BigDecimal verifyMainQtyDiff) {
        this.verifyMainQtyDiff = verifyMainQtyDiff;
    }

    public BigDecimal getVerifyAsstQtyDiff() {
        return verifyAsstQtyDiff;
    }

    public void setVerifyAsstQtyDiff(BigDecimal verifyAsstQtyDiff) {
        this.verifyAsstQtyDiff = verifyAsstQtyDiff;
    }

    public BigDecimal getVerifyAmtDiff() {
        return verifyAmtDiff;
    }

    public void setVerifyAmtDiff(BigDecimal verifyAmtDiff) {
        this.verifyAmtDiff = verifyAmtDiff;
    }

    public BigDecimal getVerifyLocAmtDiff() {
        return verifyLocAmtDiff;
    }

    public void setVerifyLocAmtDiff(BigDecimal verifyLocAmtDiff) {
        this.verifyLocAmtDiff = verifyLocAmtDiff;
    }

    public BigDecimal getVerifyTaxDiff() {
        return verifyTaxDiff;
    }

    public void setVerifyTaxDiff(BigDecimal verifyTaxDiff) {
        this.verifyTaxDiff = verifyTaxDiff;
    }

    public BigDecimal getVerifyLocTaxDiff() {
        return verifyLocTaxDiff;
    }

    public void setVerifyLocTaxDiff(BigDecimal verifyLocTaxDiff) {
        this.verifyLocTaxDiff = verifyLocTaxDiff;
    }
}
