package kd.mpscmm.mscommon.writeoff.business.engine.core.plugin;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 取值方式为单据字段的核销主字段：主字段值即单据字段值
 */
public class BillFieldWFMainFieldCal implements IWriteOffMainFieldCalPlugin {

    private final String billType;

    /**
     * 单据字段标识，分录字段带分录标识，如 billentry.qty
     */
    private final String fieldKey;

    private final Long wfTypeBillEntryId;

    public BillFieldWFMainFieldCal(String billType, String fieldKey, Long wfTypeBillEntryId) {
        this.billType = billType;
        this.fieldKey = fieldKey;
        this.wfTypeBillEntryId = wfTypeBillEntryId;
    }

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return Collections.singleton(wfTypeBillEntryId);
    }

    @Override
    public String getPluginField() {
        return fieldKey;
    }

    /**
     * "billentry.qty" gives "billentry". A key without a dot gives the entry holding that field,
     * or the bill itself for a head field.
     */
    @Override
    public String mainFieldEntry() {
        int lastPointIndex = fieldKey.lastIndexOf('.');
        if (lastPointIndex > 0) {
            return fieldKey.substring(0, lastPointIndex);
        }
        IDataEntityType parent = EntityMetadataCache.getDataEntityType(billType).findProperty(fieldKey).getParent();
        return parent instanceof EntryType ? parent.getName() : billType;
    }

    @Override
    public List<String> calNeedFields() {
        return Collections.singletonList(fieldKey);
    }

    /**
     * A query row carries the field under its full key; a bill or entry row under its own name.
     */
    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        if (wfOb.containsProperty(fieldKey)) {
            return wfOb.getBigDecimal(fieldKey);
        }
        return wfOb.getBigDecimal(fieldKey.substring(fieldKey.lastIndexOf('.') + 1));
    }
}
