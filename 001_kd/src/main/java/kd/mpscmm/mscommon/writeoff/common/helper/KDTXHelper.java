/*
 * Guards operations on write-off records against concurrent distributed-transaction work.
 * checkInKDTX builds one key per record from its entity type name, a separator and its primary
 * key, then asks the transaction library which keys have unfinished transactions. validateKDTX
 * turns a non-empty answer into a business exception. doWfSeqLock builds keys from each record's
 * entity type and "wfseq" value, takes a mutex lock on them and returns the keys it locked.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.business.engine.unwf.AbstractUnWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.common.consts.CommonConst;
import kd.mpscmm.mscommon.writeoff.common.lock.MutexLockUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 分布式事务校验帮助类
 */
public class KDTXHelper {

    protected static final Log logger = LogFactory.getLog(AbstractUnWriteOffEngine.class);

    /**
     * 利用kdtx的jar检查是否存在未完成的分布式事务
     *
     * @param recordList 单据们
     *
     * @return 有问题的单据
     */
    public static List<String> checkInKDTX(Collection<DynamicObject> recordList) {
        // Empty input returns an empty list without calling the transaction library, so
        // validateKDTX returns true for it.
        if (recordList.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> checkIdList = new ArrayList<>(recordList.size());
        for (DynamicObject recordBill : recordList) {
            String recordType = recordBill.getDataEntityType().getName();
            checkIdList.add(recordType + CommonConst.KDTX_SPIT_KEY + recordBill.getPkValue());
        }
        return TxCheckUtil.loadUnfinishedTx(checkIdList);
    }

    /**
     * 利用kdtx的jar检查是否存在未完成的分布式事务
     *
     * @param recordList 单据们
     *
     * @return true 无事务
     *
     * @throws KDBizException
     *             运行时异常，有未完成事务
     */
    public static boolean validateKDTX(Collection<DynamicObject> recordList) {
        List<String> checkInKDTX = checkInKDTX(recordList);
        if (!checkInKDTX.isEmpty()) {
            // Only the first record's entity type names the message, so a mixed collection reports
            // a single type.
            IDataEntityType recordEntityType = recordList.iterator().next().getDataEntityType();
            logger.info("未完成的分布式事务的核销记录：" + checkInKDTX);
            throw new KDBizException(
                ResManager.loadKDString("关联的{0}存在未完成的分布式事务，请勿重复执行或稍后再试。", "KDTXHelper_0",
                    "mpscmm-mscommon-writeoff", recordEntityType.getDisplayName().getLocaleValue()));
        }
        return true;
    }

    /**
     * 流程实例id锁
     * 
     * @param recordList 单据们
     * @return 加锁的键集合
     */
    public static Set<String> doWfSeqLock(Collection<DynamicObject> recordList) {
        Set<String> wfSeqLockSet = buildLockByWfSeq(recordList);
        // The lock is taken only for a non-empty key set. Any exception while locking is logged
        // and replaced by a business exception saying a reverse write-off is running.
        if (CollectionUtils.isNotEmpty(wfSeqLockSet)) {
            try {
                MutexLockUtils.doLock(wfSeqLockSet, true);
            } catch (Exception e) {
                logger.error(e);
                String errMsg =
                    ResManager.loadKDString("当前单据正在执行反核销后台事务，请勿重复执行或稍后再试。", "FlowBackWriteOffEngine_0",
                        "mpscmm-mscommon-writeoff");
                throw new KDBizException(errMsg);
            }
        }
        return wfSeqLockSet;
    }
    

    /**
     * 构建流程实例id锁
     * 
     * @param recordEntities 单据们
     * @return 锁的键集合
     */
    public static Set<String> buildLockByWfSeq(Collection<DynamicObject> recordEntities) {
        // Records that share both entity type and wfseq collapse into one key and are locked once.
        // A null wfseq is joined by joinWith as an empty string.
        Set<String> lockSet = new HashSet<>(4);
        for (DynamicObject recordEntity : recordEntities) {
            String recordEntityType = recordEntity.getDataEntityType().getName();
            String wfSeq = recordEntity.getString("wfseq");
            lockSet.add(StringUtils.joinWith(CommonConst.SPIT_KEY, recordEntityType, wfSeq, CommonConst.IS_NOT_RE_ENTRY));
        }
        return lockSet;
    }
}
