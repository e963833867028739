package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销业务插件
 */
@SdkPublic
public interface IWriteOffPlugin extends IWriteOffBasePlugin{

    /**
     * 附加被核销单据的过滤条件
     *
     * @param alias          被核销单据数据实体编码
     * @param params 被核销单据
     * @return 过滤条件
     */
    default QFilter extendFlowBillObjFilter(String alias, DynamicObjectCollection params) {
        // The default adds no condition, returning null for any alias and bill set.
        return null;
    }

    /**
     * 核销单据关联的内置参数
     *
     * @param writeOffObjects 核销对象
     * @return 参数
     */
    default Map<String, String> botpParams(List<WriteOffObjectArgs> writeOffObjects) {
        // A new mutable map is built on each call, so callers may add entries without affecting
        // other invocations.
        return new HashMap<>(16);
    }

    /**
     * 处理核销生成的单据
     *
     * @param queues 核销队列
     * @param generateBills 生成的单据
     */
    @Deprecated
    default void generateBillDeal(List<IWriteOffQueue> queues, List<GeneratorBillWf> generateBills) {

    }

    /**
     * 核销自动生成业务单据之后
     * @param generateBills 自动生成的业务单据
     */
    default void afterWfAutoGenerate(List<DynamicObject> generateBills){}

    /**
     * 核销之前调用
     * @param QueueGroup 核销队列组
     */
    default  void beforeWriteOff(List<WriteOffQueueGroup> QueueGroup){}

    /**
     * 全部核销记录生成前调用
     * @param recordBills 未持久化的核销记录
     */
    default void beforeAllWfRecordGenerate(List<DynamicObject> recordBills){

    }

    /**
     * 单个类型核销记录生成前
     * @param recordBills 生成核销记录单据
     * @param wfObj 核销对象
     */
    default void beforeWfRecordGenerate(DynamicObject recordBills ,List<WriteOffObjectBase> wfObj){
        // The two-argument form forwards to the deprecated one, so plugins that only override the
        // single-argument form still run. An override of this method that does not call it ends
        // that forwarding.
        beforeWfRecordGenerate(recordBills);
    }

    /**
     * 单个类型核销记录生成前
     * @param recordBills 生成核销记录单据
     */
    @Deprecated
    default void beforeWfRecordGenerate(DynamicObject recordBills){

    }

    /**
     * 核销后调用
     * @param wfObjectBase 核销记录
     */
    @SdkDeprecated
    default  void afterWfRecordStrategy(List<DynamicObject> wfObjectBase) {

    }

    /**
     * 自定义构建反核销SQL语句
     *
     * @param wfRecords 当前核销单据的核销记录
     * @return 反核销SQL语句，默认为null
     */
    default Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> wfRecords) {
        // The default is null. An override returns a two-level map whose leaves are lists of
        // Object[] rows.
        return null;
    }

    /**
     * 查看核销日志时调用
     *
     * @param logRowObjs 核销日志对象
     */
    default void viewWfLog(List<DynamicObject> logRowObjs) {

    }

}
