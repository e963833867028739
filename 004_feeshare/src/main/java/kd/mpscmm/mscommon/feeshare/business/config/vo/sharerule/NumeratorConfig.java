/*
 * Wraps a numerator value row. It reads the bill number and the alias id through the row's
 * sharewfbillalias reference and caches the field info built from them.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo.sharerule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.config.vo.FsFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;

/**
 * 分摊标准的分子（numeratorentry 行）：被分摊单据（sharewfbillalias）上按取值方式取得的值
 */
public class NumeratorConfig extends AbstractObjMappingConfig {

    private FsFieldInfo wfFieldInfo;

    public NumeratorConfig(DynamicObject valueRow) {
        super(valueRow);
    }

    /**
     * 取值的单据标识
     */
    public String getBillEntity() {
        // Chains through sharewfbillalias to its wfbill, so a row without either reference throws
        // NullPointerException.
        return getObj().getDynamicObject("sharewfbillalias").getDynamicObject("wfbill").getString("number");
    }

    /**
     * 取值的单据别名id
     */
    Object getBillAliasId() {
        return getObj().getDynamicObject("sharewfbillalias").getPkValue();
    }

    public FsFieldInfo getWfFieldInfo() {
        // Built on the first call and reused afterwards; later changes to the row are not picked
        // up.
        if (wfFieldInfo == null) {
            wfFieldInfo = FsFieldInfo.build(getBillEntity(), getObj());
        }
        return wfFieldInfo;
    }

    /**
     * 是否取绝对值：负数按其大小计入
     */
    public boolean isAbsolute() {
        return getObj().getBoolean("isabsolute");
    }
}
