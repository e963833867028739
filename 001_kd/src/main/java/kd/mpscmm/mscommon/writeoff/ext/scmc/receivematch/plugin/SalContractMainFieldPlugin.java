/*
 * Supplies the amount main field for sales contracts, computed from the fields totalallamount and
 * prerecratio.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractMainFieldCalPlugin;

/**
 * 销售合同收款匹配主字段：应预收金额 = 合同价税合计 × 预收比例%，保留2位小数
 */
public class SalContractMainFieldPlugin extends AbstractMainFieldCalPlugin {

    @Override
    public String getPluginField() {
        return "amount";
    }

    @Override
    protected String getBillType() {
        return "conm_salcontract";
    }

    @Override
    protected String getEntryKey() {
        return null;
    }

    @Override
    protected String[] getCalFields() {
        return new String[] { "totalallamount", "prerecratio" };
    }

    @Override
    protected BigDecimal calculate(Function<String, BigDecimal> values) {
        // prerecratio is a percentage, hence the division by 100: 10000 × 30 / 100 gives 3000.00,
        // rounded half-up to two places.
        return values.apply("totalallamount").multiply(values.apply("prerecratio")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }
}
