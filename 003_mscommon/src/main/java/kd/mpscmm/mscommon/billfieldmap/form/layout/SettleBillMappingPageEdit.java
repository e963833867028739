/*
 * Form plugin for a bill mapping page aimed at the settlement bill mapping entity. On new data it
 * presets the target object and business app. It also adds checks to the inherited validation,
 * requiring that the configured bill entry key names a direct entry of the chosen source bill.
 */
package kd.mpscmm.mscommon.billfieldmap.form.layout;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.lang.FormLang;

import org.apache.commons.lang3.StringUtils;

/**
 * 结算判定配置转换映射
 */
public class SettleBillMappingPageEdit extends AbstractLayoutFormEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object value = getModel().getValue("targetobj");
        // Defaults are applied only when no target object is set yet, so a value already present
        // is kept.
        if (value == null) {
            getModel().setValue("targetobj", BusinessDataServiceHelper.loadSingleFromCache("ism_billmapcfg", "bos_billmainentity"));
            getModel().setValue("bizapp", BusinessDataServiceHelper.loadSingleFromCache("057C+RJ/1S7U", "bos_devportal_bizapp"));
        }
    }

    @Override
    protected void validate() {
        super.validate();
        MainEntityType targetEntity = getTargetEntity();
        Map<String, String> colsMap = getColsMap();
        String billentryKey = colsMap.get("billentry");
        // A missing billentry mapping produces an error naming the target entity's own display
        // name for that field.
        if (StringUtils.isEmpty(billentryKey)) {
            String value = targetEntity.findProperty("billentry").getDisplayName().getLocaleValue();
            addErroMsg(FormLang.plsConfigField(value));
        } else {
            DynamicObject sourceBill = (DynamicObject) getValue("sourcebill");
            // sourcebill must already be filled, because its number is read to load the source
            // entity metadata.
            BillEntityType sourceEntity = (BillEntityType) EntityMetadataCache.getDataEntityType(sourceBill.getString("number"));
            IDataEntityProperty property = sourceEntity.findProperty(billentryKey);
            // The second check rejects sub-entries, so only a direct entry of the source bill
            // passes.
            boolean validatePass = property instanceof EntryProp && !(property instanceof SubEntryProp);
            if (!validatePass) {
                addErroMsg(FormLang.plsConfigCorrectField());
            }
        }
    }
}
