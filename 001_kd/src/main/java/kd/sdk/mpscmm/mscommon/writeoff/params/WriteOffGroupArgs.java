/*
 * One queue group, passed in lists to IMatchPlugin.batchSetMatchFilter. It holds the group's queue
 * ID, objects and match keys, plus a map from source-table key to ExtMatchInfo that the setters
 * fill in. Each setter fetches the ExtMatchInfo for its target, creating it if needed, so calls
 * for the same target build up on one instance. getExtMatchInfos exposes the filled map.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 核销分组参数
 */
public class WriteOffGroupArgs  {
    /**
     * 队列ID
     */
    private final Integer uniquekey;
    /**
     * 被核销对象
     */
    private List<WriteOffObjectBase> objects;
    /**
     * Match keys of the group in order; only the last one is read here.
     */
    private List<Object> matchKeys;
    /**
     * 匹配条件定制
     * key:源表标识
     * value:匹配条件
     */
    private Map<String, ExtMatchInfo> filters = new HashMap<>(16);

    /**
     * The lists are stored as given, not copied, so later changes the caller makes to them show
     * through here.
     */
    public WriteOffGroupArgs(Integer uniquekey, List<WriteOffObjectBase> objects, List<Object> matchKeys) {
        this.uniquekey = uniquekey;
        this.objects = objects;
        this.matchKeys = matchKeys;
    }

    /**
     * 组内核销对象
     */
    @SdkDeprecated
    public List<WriteOffObjectBase> getObjects() {
        return objects;
    }

    /**
     * 获取队列ID
     */
    public Integer getUniquekey() {
        return uniquekey;
    }

    /**
     * 返回最后一个匹配键，没有则为null
     */
    public Object getLaskMatchKey() {
        // matchKeys must not be null. For keys [a, b, c] this returns c; for an empty list it
        // returns null.
        if (matchKeys.size() > 0) {
            return matchKeys.get(matchKeys.size() - 1);
        }
        return null;
    }

    /**
     * 设置强制不核销
     * @param target 源表标识
     */
    public void setNotMatch(String target) {
        ExtMatchInfo extMatchInfo = getExtMatchInfo(target);
        extMatchInfo.setNotMatch();
    }

    /**
     * 设置源表匹配按ID过滤
     * @param target 源表标识
     * @param ids ID
     */
    public void setIdFilter(String target, Object... ids) {
        // Null or empty ids are ignored and create no map entry, unlike setNotMatch, which always
        // creates one.
        if (ids != null && ids.length > 0) {
            ExtMatchInfo extMatchInfo = getExtMatchInfo(target);
            extMatchInfo.addIds(ids);
        }
    }

    /**
     * 设置指定源表匹配条件
     *
     * @param target 源表标识
     * @param filter QFilter 对象
     */
    @SdkDeprecated
    public void setFilter(String target, QFilter filter) {
        if (filter != null) {
            ExtMatchInfo extMatchInfo = getExtMatchInfo(target);
            extMatchInfo.setFilter(filter);
        }
    }

    /**
     * 获取匹配条件对象，不存在则新建
     *
     * @param target 源表标识
     */
    private ExtMatchInfo getExtMatchInfo(String target) {
        ExtMatchInfo extMatchInfo = filters.get(target);
        if (extMatchInfo == null) {
            extMatchInfo = new ExtMatchInfo();
            filters.put(target, extMatchInfo);
        }
        return extMatchInfo;
    }

    /**
     * 返回匹配条件对象
     */
    public Map<String, ExtMatchInfo> getExtMatchInfos() {
        // This is the live map, not a copy, so changes made through it affect this group.
        return filters;
    }

}
