package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.handler;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 自动生成单据的处理器：单据生成之后、构建生成单据的核销对象之前，对生成的单据做合并、拆分、排序等处理。
 * 多个处理器按顺序执行。
 */
public interface IAutoBillHandler {

    /**
     * 处理一个核销分组自动生成的单据
     *
     * @param typeConfig 核销类型配置
     * @param writeOffQueues 生成单据的来源队列
     * @param generateBills 每个非空来源队列生成的单据，与非空队列按顺序对应
     */
    void handle(WriteOffTypeConfig typeConfig, List<IWriteOffQueue> writeOffQueues, List<GeneratorBillWf> generateBills);
}
