/*
 * Saves write-off bills that arrive serialized inside a WfParam, then runs follow-up plugin work
 * on them. The bill type in the parameter selects the entity metadata used to rebuild the bills.
 * All bills go through that type's "save" operation in one call, and the saved bills are then
 * handed to the write-off plugin proxy's afterWfAutoGenerate. The task log is marked successful
 * only after both steps finish. Any exception marks the log as failed and is rethrown, so the
 * caller sees the failure.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;

/**
 * 保存核销自动生成的单据：按单据的保存操作保存，主键不变，重复执行结果相同；保存后执行核销插件的 afterWfAutoGenerate
 */
public class AutoGenerateBillService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(AutoGenerateBillService.class);

    @Override
    public DtxResponse execute(Object param, Object context) throws Exception {
        WfParam wfParam = (WfParam) param;
        try (TraceSpan traceSpan = Tracer.create("AutoGenerateBillService", "doExecute")) {
            CommonHelper.setUserId();
            String billType = wfParam.getBillNumber();
            // The entity type looked up from the bill number must match the type the bills were
            // serialized with, or they cannot be rebuilt.
            DynamicObject[] bills = DynamicSerializeHelper.deserializeTwo(MetadataServiceHelper.getDataEntityType(billType), wfParam.getAutoBills());
            logger.info("AutoGenerateBillService保存自动生成单据：" + billType + "，" + bills.length + "张");
            OperationResult result = OperationServiceHelper.executeOperate("save", billType, bills, OperateOption.create());
            // A save that reports failure without throwing is turned into an exception here, so
            // the catch block records it as a failed task.
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
            // 生成单据保存后，交给核销插件做后续处理（如提交、审核）
            new PluginFactory(null).createWriteOffPluginProxy(WriteOffTypeConfig.buildById(wfParam.getWfTypeId()), wfParam.getWfMode())
                    .afterWfAutoGenerate(Arrays.asList(bills));
            WriteOffLogHelper.updateTaskLogSuccess(wfParam.getLogId());
        } catch (Exception e) {
            WriteOffLogHelper.updateTaskLogFail(wfParam.getLogId(), e);
            // The failure is logged first and then rethrown rather than swallowed, so the call
            // itself still fails.
            throw e;
        }
        return null;
    }
}
