/*
 * Removes from the objects a write-off queue returns through peekAll every object whose logical
 * write-off number, as given by WriteOffObjectManager, is negative.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 处理 WriteOffQueue 的一些小工具
 *
 */
public class WriteOffQueueHelper {


    /**
     * 从队列中排除负的红单
     *
     * @param writeOffQueue 操作队列
     */
    public static void removeAllRedObject(IWriteOffQueue writeOffQueue){
        List<WriteOffObjectBase> allObject = writeOffQueue.peekAll();
        Iterator<WriteOffObjectBase> iterator = allObject.iterator();
        while (iterator.hasNext()) {
            WriteOffObjectBase objectBase = iterator.next();
            // The comparison is strictly below zero: -5 is removed, while 0 and 3 stay. Removal
            // goes through the iterator over the list that peekAll returned.
            if (WriteOffObjectManager.getLogicWriteOffNumber(objectBase).compareTo(BigDecimal.ZERO)<0) {
                iterator.remove();
            }
        }
    }


}
