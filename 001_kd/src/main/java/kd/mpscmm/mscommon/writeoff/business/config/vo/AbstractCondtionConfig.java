/*
 * Base for mapping configs that carry filter conditions: each subclass names the bill the
 * conditions act on and supplies the condition expressions, which may be null.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 带过滤条件的单据配置
 */
public abstract class AbstractCondtionConfig extends AbstractObjMappingConfig {

    public AbstractCondtionConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * 条件所作用的单据标识
     */
    public abstract String getBillType();

    /**
     * 配置的过滤条件，可能为空
     */
    protected abstract String[] getExpressions();
}
