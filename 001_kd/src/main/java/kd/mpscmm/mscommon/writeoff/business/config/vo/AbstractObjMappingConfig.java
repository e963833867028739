/*
 * Wraps one configuration DynamicObject and gives subclasses access to it and to its primary key,
 * holding the object exactly as passed to the constructor.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractObjMappingConfig {
    private DynamicObject dynaObj = null;

    public AbstractObjMappingConfig(DynamicObject obj) {
        dynaObj = obj;
    }

    @SdkDeprecated
    public DynamicObject getObj() {
        return dynaObj;
    }

    public Object getObjId() {
        return dynaObj.getPkValue();
    }
}
