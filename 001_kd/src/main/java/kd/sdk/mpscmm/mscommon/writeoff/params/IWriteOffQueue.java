package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 可核销队列接口
 */

public interface IWriteOffQueue {

    /**
     * Deprecated together with size and the single-object add, update, peek and poll. The
     * collection, red, blue and equals methods stay current.
     */
    @SdkDeprecated
    boolean isEmpty();

    /**
     * Callers needing the amount rather than a count should use getSumWriteOffNumber.
     */
    @SdkDeprecated
    int size();

    /**
     * 当前队列核销总数
     */
    BigDecimal getSumWriteOffNumber();

    /**
     * 将被核销对象填充到队列
     * @param wfOb 被核销对象
     */
    @SdkDeprecated
    void add(WriteOffObjectBase wfOb);

    /**
     * 将被核销对象填充到队列
     * @param wfObCollection 被核销对象集合
     */
    void addAll(Collection<? extends WriteOffObjectBase> wfObCollection);

    /**
     * 修改核销对象
     * @param wfOb 被核销对象
     */
    @SdkDeprecated
    void update(WriteOffObjectBase wfOb);

    /**
     * 预览当前队列的下一个队列对象
     */
    @SdkDeprecated
    WriteOffObjectBase peek();
    /**
     * 弹出当前队列的下一个队列对象
     */
    @SdkDeprecated
    WriteOffObjectBase poll();

    /**
     * 预览当前队列所有核销队列对象
     */
    List<WriteOffObjectBase> peekAll();

    /**
     * 弹出当前队列所有核销队列对象
     */
    List<WriteOffObjectBase> pollAll();

    /**
     * 预览当前队列的下一个红字队列对象
     */
    WriteOffObjectBase peekRedObject();

    /**
     * 弹出当前队列的下一个红字队列对象
     */
    WriteOffObjectBase pollRedObject();

    /**
     * 预览当前队列的下一个蓝字队列对象
     */
    WriteOffObjectBase peekBlueObject();

    /**
     * 弹出当前队列的下一个蓝字队列对象
     */
    WriteOffObjectBase pollBlueObject();

    /**
     * 预览当前队列的下一个相等队列对象
     * @param writeOffNumber 比较的数值
     */
    WriteOffObjectBase peekEquals(BigDecimal writeOffNumber);

    /**
     * 弹出当前队列的下一个相等队列对象
     * @param writeOffNumber 比较的数值
     */
    WriteOffObjectBase pollEquals(BigDecimal writeOffNumber);

    /**
     * 根据标记从队列弹出指定额度的队列
     * @param isRed 是否红字
     * @param writeOffNumber 额度
     * @return 弹出的队列
     */
    IWriteOffQueue pollQueue(boolean isRed, BigDecimal writeOffNumber);

    /**
     * 从队列弹出指定数量的对象
     * @param wfWriteOffQueue 队列
     * @param writeOffCount 数量
     */
    void pollQueueByCount(IWriteOffQueue wfWriteOffQueue,BigDecimal writeOffCount);

    /**
     * 排序队列
     */
    void sortByWhole();

    /**
     * 加入最后整单匹配的对象
     * @param wfQueue 被核销对象
     */
    void lastWholeAdd(WriteOffObjectBase wfQueue);

    /**
     * 人工核销队列
     * isManual false 标记为自动循环核销
     * isManual true 标记为人工核销
     */
    void manualLastWholeQueue(boolean isManual);


    /**
     * 复制队列，队列里面的对象地址也是新对象
     */
    IWriteOffQueue deepClone();

    /**
     * 复制队列，队列里面的对象地址还是同一个对象
     */
    IWriteOffQueue simpleClone();
}
