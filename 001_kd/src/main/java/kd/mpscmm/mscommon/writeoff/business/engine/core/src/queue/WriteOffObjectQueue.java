/*
 * Keeps one side's objects in a list ordered by an optional comparator and lets strategies take
 * objects from the front. They can take a single object, one chosen by sign or by exact amount, or
 * a run of objects that makes up a target total. pollQueueByCount walks from the head and moves
 * whole objects while they fit. The first object that does not fit is split into a cloned part
 * that is sent out and a remainder left at the head. Logical numbers from WriteOffObjectManager
 * are used throughout, so inverted objects count with flipped sign. add and addAll re-sort only by
 * the comparator; the whole-first order applied in the constructor is not reapplied.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销对象队列：按顺序保存一方单据参与核销的对象，策略从队头按数量弹出对象，
 * 数量不够整取时把队头对象拆成两份，弹出一份，另一份留在队头
 */
public class WriteOffObjectQueue implements IWriteOffQueue {

    /**
     * 队列对象。peekAll 返回的就是这个集合，调用方经它删除对象即从队列删除
     */
    private final List<WriteOffObjectBase> objects;

    /**
     * 对象顺序，为null时按加入顺序
     */
    private final Comparator<WriteOffObjectBase> comparator;

    public WriteOffObjectQueue() {
        // This constructor has no comparator and no scheme context, so order is insertion order;
        // pollQueue uses it for the queues it returns.
        this(new ArrayList<>(16), null, null);
    }

    /**
     * @param objects 队列对象，队列直接使用该集合
     * @param schemeContextConfig 方案上下文：整单核销时整单对象排在前面
     * @param comparator 对象顺序，为null时按加入顺序
     */
    public WriteOffObjectQueue(List<WriteOffObjectBase> objects, SchemeContextConfig schemeContextConfig,
            Comparator<WriteOffObjectBase> comparator) {
        this.objects = objects;
        this.comparator = comparator;
        sort();
        // The comparator sort runs first. The whole-first sort is a stable List.sort, so it moves
        // whole objects forward while keeping the comparator order within each part.
        if (schemeContextConfig != null && schemeContextConfig.isWhole()) {
            sortByWhole();
        }
    }

    private void sort() {
        if (comparator != null) {
            // List.sort is stable, so objects the comparator ties keep their earlier relative
            // order.
            objects.sort(comparator);
        }
    }

    @Override
    public boolean isEmpty() {
        return objects.isEmpty();
    }

    @Override
    public int size() {
        return objects.size();
    }

    /**
     * 队列对象的逻辑核销数量之和
     */
    @Override
    public BigDecimal getSumWriteOffNumber() {
        BigDecimal sum = BigDecimal.ZERO;
        for (WriteOffObjectBase object : objects) {
            // Signs are kept, so a red -30 and a blue 50 sum to 20.
            sum = sum.add(WriteOffObjectManager.getLogicWriteOffNumber(object));
        }
        return sum;
    }

    /**
     * 空对象不入队
     */
    @Override
    public void add(WriteOffObjectBase wfOb) {
        if (wfOb != null) {
            objects.add(wfOb);
            // The list is re-sorted on each add, so the new object lands in comparator position;
            // with a null comparator it stays at the tail.
            sort();
        }
    }

    @Override
    public void addAll(Collection<? extends WriteOffObjectBase> wfObCollection) {
        for (WriteOffObjectBase object : wfObCollection) {
            if (object != null) {
                objects.add(object);
            }
        }
        // The list is sorted once after the whole batch, and null elements are skipped without
        // notice.
        sort();
    }

    /**
     * 用同一核销对象（主键相同）替换队列中的对象，队列中没有时不做处理
     */
    @Override
    public void update(WriteOffObjectBase wfOb) {
        // indexOf uses equals, so the first element that equals accepts is replaced; with no match
        // nothing is added.
        int index = objects.indexOf(wfOb);
        if (index >= 0) {
            objects.set(index, wfOb);
        }
    }

    @Override
    public WriteOffObjectBase peek() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    @Override
    public WriteOffObjectBase poll() {
        // Removing index 0 shifts the remaining elements one place toward the front.
        return objects.isEmpty() ? null : objects.remove(0);
    }

    @Override
    public List<WriteOffObjectBase> peekAll() {
        return objects;
    }

    @Override
    public List<WriteOffObjectBase> pollAll() {
        // The list is copied before it is cleared, so the returned list is independent of the
        // queue while the queue keeps using its own list instance.
        List<WriteOffObjectBase> all = new ArrayList<>(objects);
        objects.clear();
        return all;
    }

    @Override
    public WriteOffObjectBase peekRedObject() {
        return find(-1, null, false);
    }

    @Override
    public WriteOffObjectBase pollRedObject() {
        return find(-1, null, true);
    }

    @Override
    public WriteOffObjectBase peekBlueObject() {
        return find(1, null, false);
    }

    @Override
    public WriteOffObjectBase pollBlueObject() {
        return find(1, null, true);
    }

    @Override
    public WriteOffObjectBase peekEquals(BigDecimal writeOffNumber) {
        return find(0, writeOffNumber, false);
    }

    @Override
    public WriteOffObjectBase pollEquals(BigDecimal writeOffNumber) {
        return find(0, writeOffNumber, true);
    }

    /**
     * 按顺序找第一个对象：signum 为 -1 找逻辑数量为负的（红字），1 找为正的（蓝字），0 找逻辑数量等于 number 的
     */
    private WriteOffObjectBase find(int signum, BigDecimal number, boolean remove) {
        Iterator<WriteOffObjectBase> iterator = objects.iterator();
        while (iterator.hasNext()) {
            WriteOffObjectBase object = iterator.next();
            BigDecimal logicNumber = WriteOffObjectManager.getLogicWriteOffNumber(object);
            // For signum 0, compareTo ignores scale, so 10.00 matches 10. A zero logical number
            // never matches signum -1 or 1.
            boolean found = signum == 0 ? logicNumber.compareTo(number) == 0 : logicNumber.signum() == signum;
            if (found) {
                if (remove) {
                    // Removing through the iterator drops exactly this element, even when another
                    // element is equal to it.
                    iterator.remove();
                }
                return object;
            }
        }
        return null;
    }

    /**
     * 弹出一个队列：isWhole 为true时弹出全部对象；否则从队头起弹出逻辑数量合计为 writeOffNumber 绝对值的对象，
     * 每个对象保留自身的正负号，最后一个对象只取所需部分（拆分），余下部分留在队头
     */
    @Override
    public IWriteOffQueue pollQueue(boolean isWhole, BigDecimal writeOffNumber) {
        WriteOffObjectQueue queue = new WriteOffObjectQueue();
        if (isWhole) {
            // In whole mode writeOffNumber is not used at all.
            queue.addAll(pollAll());
            return queue;
        }
        pollQueueByCount(queue, writeOffNumber);
        return queue;
    }

    /**
     * 从队头起弹出逻辑数量合计为 writeOffCount 绝对值的对象放入 wfWriteOffQueue，队头对象只需部分时拆成两份
     */
    @Override
    public void pollQueueByCount(IWriteOffQueue wfWriteOffQueue, BigDecimal writeOffCount) {
        // abs makes the sign of the request irrelevant, so -70 and 70 ask for the same amount.
        BigDecimal need = writeOffCount.abs();
        while (need.signum() > 0 && !objects.isEmpty()) {
            WriteOffObjectBase head = objects.get(0);
            BigDecimal logicNumber = WriteOffObjectManager.getLogicWriteOffNumber(head);
            // Example with need 70 and heads of 30 then 50: the 30 fits and moves whole, leaving
            // need 40; the 50 does not fit, so it is split below.
            if (logicNumber.abs().compareTo(need) <= 0) {
                objects.remove(0);
                // The target's add may re-sort the target by its own comparator.
                wfWriteOffQueue.add(head);
                need = need.subtract(logicNumber.abs());
                continue;
            }
            // The split part takes the head's sign. With head logical 50 and need 40 the part is
            // 40, so the clone gets 40 and the head keeps 10; with head -50 the part is -40 and
            // the head keeps -10.
            BigDecimal part = logicNumber.signum() < 0 ? need.negate() : need;
            WriteOffObjectBase split = head.clone();
            WriteOffObjectManager.setLogicWriteOffNumber(split, part);
            // The head keeps its logical number minus the part, and its auxiliary values are
            // reduced by exactly the clone's values, so the two halves add back to the original.
            WriteOffObjectManager.setLogicWriteOffNumberNotAss(head, logicNumber.subtract(part), split.getWriteOffValues());
            wfWriteOffQueue.add(split);
            // Setting need to zero ends the loop after one split. The loop also stops when the
            // queue empties first, in which case less than the requested amount is moved.
            need = BigDecimal.ZERO;
        }
    }

    /**
     * 整单对象排在前面，其余顺序不变
     */
    @Override
    public void sortByWhole() {
        // Comparing o2 against o1 reverses Boolean order so true sorts first, and a null whole
        // flag counts as false.
        objects.sort((o1, o2) -> Boolean.compare(Boolean.TRUE.equals(o2.getWhole()), Boolean.TRUE.equals(o1.getWhole())));
    }

    @Override
    public void lastWholeAdd(WriteOffObjectBase writeOffObject) {
        // This goes through add, so with a comparator set the object is placed by the comparator
        // rather than appended at the end.
        add(writeOffObject);
    }

    /**
     * 人工核销的队列保留对象的整单标记；自动循环核销的队列取剩余数量，对象不再按整单核销
     */
    @Override
    public void manualLastWholeQueue(boolean isManual) {
        if (!isManual) {
            for (WriteOffObjectBase object : objects) {
                object.setWhole(Boolean.FALSE);
            }
        }
    }

    @Override
    public IWriteOffQueue deepClone() {
        List<WriteOffObjectBase> copies = new ArrayList<>(objects.size());
        for (WriteOffObjectBase object : objects) {
            // Each object is cloned, so changes to the copies leave this queue's objects
            // untouched.
            copies.add(object.clone());
        }
        // The copy keeps the comparator and is re-sorted by it, but has no scheme context, so no
        // whole-first sort is redone.
        return new WriteOffObjectQueue(copies, null, comparator);
    }

    @Override
    public IWriteOffQueue simpleClone() {
        // The objects are shared but the list is not, so removing from either queue leaves the
        // other intact, while changing an object affects both.
        return new WriteOffObjectQueue(new ArrayList<>(objects), null, comparator);
    }

    @Override
    public String toString() {
        return "WriteOffObjectQueue" + objects;
    }
}
