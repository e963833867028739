/*
 * Reversal service for share records. It reloads the records named in a BackFsParam and returns
 * early if none remain. Otherwise it either has charge-off records generated with the up-down
 * template or deletes the records in their own new transaction. Idempotency is keyed on the class
 * name and the parameter.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.kdtx.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.feeshare.business.engine.core.backfeeshare.entity.BackFsParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.ca.ChargeAganistRecordStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

/**
 * 反分摊分摊记录：删除分摊记录；冲销时不删除，按上下模板生成冲销记录
 */
public class ReFeeShareDelRecordService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(ReFeeShareDelRecordService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object context) throws Exception {
        BackFsParam backFsParam = (BackFsParam) param;
        try (TraceSpan traceSpan = Tracer.create("ReFeeShareDelRecordService", "doExecute")) {
            CommonHelper.setUserId();
            // 已不存在的记录（如重复执行）不再处理
            List<DynamicObject> records = FeeShareRecordService.loadRecords(backFsParam.getBillNumber(), backFsParam.getRecordIds());
            logger.info("ReFeeShareDelRecordService反分摊记录：" + backFsParam.getBillNumber() + backFsParam.getRecordIds() + "，冲销：" + backFsParam.getChargeOff());
            // Nothing left to process: returns before any charge-off or delete.
            if (records.isEmpty()) {
                return null;
            }
            // Only an explicit TRUE selects charge-off; null or false deletes.
            if (Boolean.TRUE.equals(backFsParam.getChargeOff())) {
                ChargeAganistRecordStrategy.UdAndLrCaDeal(records, WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN);
            } else {
                // The delete runs in a new transaction of its own, separate from any surrounding
                // one.
                try (TXHandle tx = TX.requiresNew()) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(backFsParam.getBillNumber()),
                            records.stream().map(DynamicObject::getPkValue).toArray());
                }
            }
        }
        return null;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object context) {
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
