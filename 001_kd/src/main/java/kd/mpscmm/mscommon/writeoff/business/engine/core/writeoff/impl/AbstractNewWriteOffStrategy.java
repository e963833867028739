/*
 * Supplies its strategies' generated-bill handler list as a single AutoBillArrangeHandler;
 * subclasses may override getAutoBillHandlers to use their own handlers.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.Collections;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.AutoBillArrangeHandler;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler.IAutoBillHandler;

/**
 * 生成单据经处理器处理的核销策略：自动生成的单据先按来源行顺序排列（子类可换成自己的处理器），
 * 再构建生成单据的核销对象
 */
public abstract class AbstractNewWriteOffStrategy extends AbstractWriteOffStrategy {

    @Override
    protected List<IAutoBillHandler> getAutoBillHandlers() {
        // singletonList is immutable, so callers cannot add to it, and a new handler instance is
        // made on each call.
        return Collections.singletonList(new AutoBillArrangeHandler());
    }
}
