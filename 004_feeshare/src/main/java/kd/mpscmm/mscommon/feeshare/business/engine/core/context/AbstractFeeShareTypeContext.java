/*
 * Base for per-type contexts: holds the type configuration passed at construction, fixed for the
 * context's life.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.context;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;

/**
 * 一个分摊类型的上下文基类
 */
public abstract class AbstractFeeShareTypeContext {

    private final FeeShareTypeConfig typeConfig;

    protected AbstractFeeShareTypeContext(FeeShareTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public FeeShareTypeConfig getTypeConfig() {
        return typeConfig;
    }
}
