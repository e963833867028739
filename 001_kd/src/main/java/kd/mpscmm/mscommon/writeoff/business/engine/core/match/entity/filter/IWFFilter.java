package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销引擎过滤器：判断一个候选核销对象是否满足一个匹配条件
 */
public interface IWFFilter {

    /**
     * @param writeOffObject 候选核销对象
     * @return 是否满足条件
     */
    boolean isMatch(WriteOffObjectBase writeOffObject);
}
