package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;

/**
 * 匹配组执行器：为一批同方案的匹配组组装核销队列，交给核销单据分派器按方案选出的策略核销
 */
public abstract class AbstractWfGroupExecutor {

    protected static final Log log = LogFactory.getLog(AbstractWfGroupExecutor.class);

    private WriteOffTypeContext typeContext;

    private boolean matchObj;

    /**
     * 每批匹配组执行前调用：绑定核销类型上下文，清除上一批的匹配结果
     */
    public void init(WriteOffTypeContext typeContext) {
        this.typeContext = typeContext;
        this.matchObj = false;
    }

    /**
     * 核销一批匹配组
     */
    public abstract void doExecute(List<WriteOffMatchGroup> matchGroups);

    /**
     * 本批是否有匹配组匹配到了对方数据
     */
    public boolean getMatchObj() {
        return matchObj;
    }

    protected void setMatchObj(boolean matchObj) {
        this.matchObj = matchObj;
    }

    protected WriteOffTypeContext getTypeContext() {
        return typeContext;
    }
}
