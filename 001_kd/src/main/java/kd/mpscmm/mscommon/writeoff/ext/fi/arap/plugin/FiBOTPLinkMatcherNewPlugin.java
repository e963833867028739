/*
 * Reuses the parent's BOTP link matching for eight write-off types; overriding getWriteOffTypeIds
 * is the only change. HXLB_SALE_AR_REVCFMBILL is also returned by the two revenue-confirmation
 * plugins, so for that type this matcher is selected alongside them.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.BOTPLinkMatcherNewPlugin;

/**
 * 财务应收应付单的BOTP关联关系匹配插件：与供应链的BOTP关联匹配相同（按同一批BOTP匹配规则），
 * 用于以财务应付单、收入确认单为核销单据的核销类型。
 */
public class FiBOTPLinkMatcherNewPlugin extends BOTPLinkMatcherNewPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_AP_FINAPBILL, WriteOffTypeIdConst.HXLB_SALE_AR_REVCFMBILL,
                WriteOffTypeIdConst.HXLB_INVOICE_AP_FINAPBILL, WriteOffTypeIdConst.HXLB_INVOICE_RED_AP_FINAPBILL,
                WriteOffTypeIdConst.HXLB_PURRECEIVE_AP_FINAPBILL, WriteOffTypeIdConst.PRODUCT_OM_AP_FINAPBILL,
                WriteOffTypeIdConst.SIMPLE_OM_AP_FINAPBILL, WriteOffTypeIdConst.OM_AP_FINAPBILL);
    }
}
