/*
 * Gives process-local mutual exclusion by string key, held in a static concurrent set. A key is
 * held while it is present in the set: doLock adds keys and releaseLock removes them. Because the
 * set lives in this process, nothing here spans servers.
 */
package kd.mpscmm.mscommon.writeoff.common.lock;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 互斥锁：按键加锁，同一个键同时只能被持有一次（不可重入），释放后才能再次加锁
 */
public class MutexLockUtils {

    private static final Log logger = LogFactory.getLog(MutexLockUtils.class);

    /**
     * 当前持有的锁
     */
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /**
     * 对一组键加锁：全部加上才算成功；有一个键已被持有时，本次已加上的锁全部放开
     *
     * @param lockKeys 锁的键
     * @param isThrow 加锁失败时是否抛出异常
     * @return 是否全部加锁成功
     */
    public static boolean doLock(Set<String> lockKeys, boolean isThrow) {
        Set<String> locked = new HashSet<>(lockKeys.size());
        for (String lockKey : lockKeys) {
            // add is atomic on the concurrent key set, so only one caller can add a given key.
            if (LOCKS.add(lockKey)) {
                locked.add(lockKey);
                continue;
            }
            // Only the keys added by this call are released. For example, for {a, b, c} with b
            // already held, a is removed and c is never tried. An empty key set returns true.
            LOCKS.removeAll(locked);
            logger.info("加锁失败，锁已被持有：" + lockKey);
            if (isThrow) {
                throw new KDBizException(ResManager.loadKDString("数据正在被其他操作处理，请稍后再试：{0}", "MutexLockUtils_0",
                        "mpscmm-mscommon-writeoff", lockKey));
            }
            return false;
        }
        return true;
    }

    /**
     * 释放一组锁；未持有的键忽略
     *
     * @param lockKeys 锁的键
     */
    public static void releaseLock(Set<String> lockKeys) {
        // Keys are removed whoever added them.
        LOCKS.removeAll(lockKeys);
    }
}
