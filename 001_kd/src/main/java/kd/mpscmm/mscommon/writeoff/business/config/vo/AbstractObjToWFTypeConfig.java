/*
 * Base for mapping configs that belong to one write-off type: a subclass names the reference
 * field, and getWriteOffTypeId returns that field's primary key, or null when the field is empty.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 归属于某个核销类型的配置：配置行上有一个引用核销类型的字段
 */
public abstract class AbstractObjToWFTypeConfig extends AbstractObjMappingConfig {

    public AbstractObjToWFTypeConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * 配置行上引用核销类型的字段标识
     */
    protected abstract String writeOffTypeKey();

    /**
     * 所属核销类型ID，未设置核销类型时为null
     */
    public Long getWriteOffTypeId() {
        DynamicObject wfType = getObj().getDynamicObject(writeOffTypeKey());
        return wfType == null ? null : (Long) wfType.getPkValue();
    }
}
