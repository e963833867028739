/*
 * Holds the flow fee-share record with no members of its own beyond the constructor; reads go
 * through AbstractObjMappingConfig.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjMappingConfig;

/**
 * 流程分摊配置：消息中以其编号（number）指明
 */
public class FlowFeeShareConfig extends AbstractObjMappingConfig {

    public FlowFeeShareConfig(DynamicObject obj) {
        super(obj);
    }
}
