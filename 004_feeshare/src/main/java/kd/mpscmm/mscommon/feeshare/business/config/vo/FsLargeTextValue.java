/*
 * Parses a JSON large-text value into sorted lists of flow ids and entry ids, with create as the
 * only way to build one. Blank text, or the literal text "null", yields empty lists, and text that
 * does not parse to an object throws. getKey derives a cached key from both sorted lists, so equal
 * id sets give equal keys, while toString returns the original text.
 */
package kd.mpscmm.mscommon.feeshare.business.config.vo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.sort.CommonComparator;

/**
 * 大文本的值对象
 */
public class FsLargeTextValue {
    private static final Log logger = LogFactory.getLog(FsLargeTextValue.class);
    /**
     * Filled lazily by the first getKey call and returned unchanged afterwards.
     */
    private String key;
    /** 核销流水主键ID */
    private final List<Long> ids;

    /** 核销明细行 */
    private final List<Long> entryIds;
    /** 转换之前的文本*/
    private final String srcText;

    public static FsLargeTextValue create(String largeText) {
        if (StringUtils.isBlank(largeText) || "null".equals(largeText)) {
            return new FsLargeTextValue(Collections.emptyList(), Collections.emptyList(), largeText);
        }
        Map<String, List<Long>> largeTextInfo = SerializationUtils.fromJsonString(largeText, Map.class);
        if (largeTextInfo == null) {
            throw new KDBizException("large text format error:" + largeText);
        }
        List<Long> ids = largeTextInfo.get("id");
        // A missing member becomes an empty list so that isEmpty and getKey need no null checks.
        if(ids==null){
            ids = Collections.emptyList();
        }
        List<Long> entryIds = largeTextInfo.get("entryid");
        if(entryIds==null){
            entryIds = Collections.emptyList();
        }
        return new FsLargeTextValue(ids,entryIds,largeText);
    }

    private FsLargeTextValue( List<Long> ids, List<Long> entryIds,String srcText) {
        // Both lists are sorted in place, so getKey does not depend on the order the ids had in
        // the JSON.
        ids.sort(CommonComparator.getInstance());
        this.ids = ids;
        entryIds.sort(CommonComparator.getInstance());
        this.entryIds = entryIds;
        this.srcText = srcText;
    }

    public List<Long> getIds() {
        return ids;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }

    public boolean isEmpty(){
        return ids.isEmpty() && entryIds.isEmpty();
    }

    public String getKey(){
        if(key==null){
            // For example, ids [3,1] with no entry ids become the text "[1, 3][]" before hashing.
            String text = ids.toString() + entryIds.toString();
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(text.getBytes());
                byte[] digest = md5.digest();
                StringBuilder digestCode = new StringBuilder();
                // Each digest byte is appended as a signed decimal with no separator, giving a
                // digit string that may contain minus signs.
                for (byte b : digest) {
                    digestCode.append(b);
                }
                this.key = digestCode.toString();
            } catch (NoSuchAlgorithmException e) {
                // Without MD5, the list text itself serves as the key and is still equal for equal
                // id sets.
                this.key = text;
                logger.error(e);
            }
        }
        return this.key;
    }

    @Override
    public String toString() {
        return srcText;
    }
}
