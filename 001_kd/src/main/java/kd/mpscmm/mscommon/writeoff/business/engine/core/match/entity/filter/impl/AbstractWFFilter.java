/*
 * Gives filters optional condition info, set by WfMatchRelation, that toString returns for match
 * logging.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * 带展示信息的过滤器：记录条件的字段名称、比较符和值，用于匹配日志
 */
public abstract class AbstractWFFilter implements IWFFilter {

    private WriteOffMatchConditionInfo info;

    public void setInfo(WriteOffMatchConditionInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // Falls back to Object.toString when no info was attached.
        return info == null ? super.toString() : info.toString();
    }
}
