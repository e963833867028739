package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;

/**
 * 一次核销执行的上下文
 */
public class WriteOffExecuteContext {

    /**
     * 每个核销类型一份执行日志，按核销类型ID
     */
    private Map<Long, WriteOffNLogInfo> writeOffLogs = new HashMap<>(16);

    /**
     * 核销类型的执行日志，首次取时创建，此后同一类型返回同一日志
     */
    public WriteOffNLogInfo getWriteOffLogByTypeId(Long typeId) {
        return writeOffLogs.computeIfAbsent(typeId, id -> new WriteOffNLogInfo());
    }
}
