/*
 * Converts an amount in a source currency to the base currency of one exchange-rate table. Each
 * call queries the table for the rate valid on the given date, multiplies by it, and rounds to the
 * base currency's amount precision. The instance holds only the base currency and the table id, so
 * one object serves many conversions.
 */
package kd.mpscmm.mscommon.feeshare.ext.scmc.feeshare.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 本位币换算：按汇率表（bd_exrate_tree）中原币到本位币、在汇率日期有效的汇率，把金额换算为本位币金额，按本位币金额精度四舍五入
 */
public class StandardAmtExchange {

    private final DynamicObject baseCurrency;

    private final Long exRateTableId;

    /**
     * @param baseCurrency 本位币（需带金额精度 amtprecision）
     * @param exRateTableId 汇率表id
     */
    public StandardAmtExchange(DynamicObject baseCurrency, Long exRateTableId) {
        this.baseCurrency = baseCurrency;
        this.exRateTableId = exRateTableId;
    }

    /**
     * @param amount 原币金额
     * @param srcCurrency 原币
     * @param exRateDate 汇率日期，为空时取当天
     */
    public BigDecimal exchangeToStandardAmt(BigDecimal amount, DynamicObject srcCurrency, Date exRateDate) {
        // A null date means the rate valid today.
        Date date = exRateDate == null ? new Date() : exRateDate;
        QFilter filter = new QFilter("exctable", "=", exRateTableId);
        filter.and("orgcur", "=", srcCurrency.getPkValue());
        filter.and("cur", "=", baseCurrency.getPkValue());
        // Both bounds are inclusive, so a rate that takes effect and expires on the same day still
        // matches that day.
        filter.and("effectdate", "<=", date);
        filter.and("expirydate", ">=", date);
        DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate_tree", "excval", filter.toArray());
        // A missing rate is an error, not a silent zero. The message gives both currency numbers
        // and the date as yyyy-MM-dd.
        if (rate == null) {
            throw new KDBizException(ResManager.loadKDString("汇率表中没有{0}到{1}在{2}的汇率。", "StandardAmtExchange_0",
                    "mpscmm-mscommon-feeshare", srcCurrency.getString("number"), baseCurrency.getString("number"),
                    new SimpleDateFormat("yyyy-MM-dd").format(date)));
        }
        // Example: 12.345 at rate 1 with amtprecision 2 gives 12.35 under HALF_UP.
        return amount.multiply(rate.getBigDecimal("excval")).setScale(baseCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }
}
