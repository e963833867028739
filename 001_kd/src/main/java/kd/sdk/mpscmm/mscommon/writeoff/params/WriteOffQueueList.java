/*
 * An ArrayList of IWriteOffQueue elements that also carries one isLastWholeWF flag, which defaults
 * to false and is read and set through its accessor pair.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.ArrayList;

/**
 * 核销队列对象，是个列表，每个元素是一个核销队列IWriteOffQueue
 */
public class WriteOffQueueList extends ArrayList<IWriteOffQueue> {
    private static final long serialVersionUID = 4491159175948786857L;
    /**
     * 上一次核销方案是否为完整核销方案
     * 核销有一方分为无核销项，then这套核销的方案是不完整的
     */
    private boolean isLastWholeWF = false;


    public boolean isLastWholeWF() {
        return isLastWholeWF;
    }

    public void setLastWholeWF(boolean isLastWholeWF) {
        this.isLastWholeWF = isLastWholeWF;
    }

}
