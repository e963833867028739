package kd.mpscmm.mscommon.writeoff.business.engine.core.ca;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;

/**
 * desc: 从账记录保存，扩展接口
 */
public interface IChargeAgainstRecordPlugin {

    /**
     * 开始保存从账记录生成的反冲单
     *
     * @param ecParam
     * @param toBeChargeAgainstRecords
     */
    void beginChargeAgainstRecordSave(BackWfParam ecParam, List<DynamicObject> toBeChargeAgainstRecords);

    /**
     * 从账记录保存完成
     *
     * @param ecParam           参数
     * @param ecRecords         触发勾销的凭证
     * @param caesavedRecordsed 从账凭证（已执行保存操作）
     */
    void endRecordSave(BackWfParam ecParam,
                       List<DynamicObject> ecRecords,
                       List<DynamicObject> caesavedRecordsed
    );

}
