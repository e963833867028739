/*
 * Holds the working state of one share type during a run: the shared execute context, the type
 * config, a snapshot context and a record manager built from that config, the match groups to
 * process, and two flags set during execution. The record manager is given the snapshot context
 * and the execute context's config manager, so registered records and loaded snapshots go through
 * the same objects. The log is not stored here; it is fetched from the execute context by type id.
 */
package kd.mpscmm.mscommon.feeshare.business.engine;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.feeshare.business.config.vo.FeeShareTypeConfig;
import kd.mpscmm.mscommon.feeshare.business.engine.core.context.FeeShareSnapshotContext;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordManager;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareLogInfo;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareMatchGroup;
import kd.mpscmm.mscommon.feeshare.ext.defaultplugin.PluginFactory;
import kd.sdk.mpscmm.mscommon.feeshare.params.FeeShareObjectBase;

/**
 * 一个分摊类型在一次分摊中的上下文：匹配组、快照、分摊记录和匹配标记
 */
public class FeeShareTypeContext {

    private final FeeShareExecuteContext executeContext;

    private final FeeShareTypeConfig typeConfig;

    private final FeeShareSnapshotContext snapshotContext;

    private final FeeShareRecordManager recordManager;

    /**
     * The flow engine fills this list before running the step actions; getMatchGroups returns the
     * live list.
     */
    private final List<FeeShareMatchGroup> matchGroups = new ArrayList<>(16);

    private boolean writeOff;

    private boolean match;

    public FeeShareTypeContext(FeeShareExecuteContext executeContext, FeeShareTypeConfig typeConfig) {
        this.executeContext = executeContext;
        this.typeConfig = typeConfig;
        this.snapshotContext = new FeeShareSnapshotContext(typeConfig);
        this.recordManager = new FeeShareRecordManager(typeConfig, executeContext.getConfigManager(), snapshotContext);
    }

    public FeeShareExecuteContext getExecuteContext() {
        return executeContext;
    }

    public FeeShareTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public FeeShareSnapshotContext getSnapshotContext() {
        return snapshotContext;
    }

    public FeeShareRecordManager getRecordManager() {
        return recordManager;
    }

    public List<FeeShareMatchGroup> getMatchGroups() {
        return matchGroups;
    }

    public FeeShareLogInfo getWriteOffLog() {
        // Each call resolves, through the execute context's map, to the same log object for this
        // type id.
        return executeContext.getWriteOffLogByTypeId(typeConfig.getId());
    }

    public PluginFactory getPluginFactory() {
        return executeContext.getPluginFactory();
    }

    /**
     * 是否执行过分摊（有待分摊的匹配组）
     */
    public boolean isWriteOff() {
        return writeOff;
    }

    public void setWriteOff(boolean writeOff) {
        this.writeOff = writeOff;
    }

    /**
     * 是否匹配到对方数据
     */
    public boolean isMatch() {
        return match;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    /**
     * 登记分摊记录，记录管理器同时登记快照、构建反写；记录中的对象标记为本次分摊完结
     */
    public void addRecordBill(FeeShareRecordMapper recordMapper) {
        recordManager.addRecord(recordMapper);
        // The complete flag is set on each object of the mapper only after the manager has
        // registered the record.
        for (FeeShareObjectBase feeShareObject : recordMapper.getFeeShareObjects()) {
            feeShareObject.setWfComplete(true);
        }
    }
}
