/*
 * Holds a plugin's match settings for one source table: a one-way switch that forbids write-off,
 * an ID set that grows across calls, and one filter that each set replaces.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 插件定制的一个源表的匹配条件
 */
public class ExtMatchInfo {
    /**
     * 是否强制不核销
     */
    private boolean notMatch = false;
    /**
     * 按ID过滤时的源表ID，多次添加累加
     */
    private Set<Object> ids = new LinkedHashSet<>(16);
    /**
     * 匹配条件
     */
    private QFilter filter;

    public void setNotMatch() {
        this.notMatch = true;
    }

    public boolean isNotMatch() {
        return notMatch;
    }

    /**
     * The set drops duplicate IDs yet keeps first-insertion order.
     */
    public void addIds(Object... ids) {
        for (Object id : ids) {
            this.ids.add(id);
        }
    }

    public Set<Object> getIds() {
        return ids;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }
}
