/*
 * Reads named fields from one DynamicObject and keeps them in a per-instance map, so later
 * requests reuse values already read. A field that is missing from the object's type raises
 * KDBizException rather than being stored as null.
 */
package kd.mpscmm.mscommon.feeshare.business.engine.core.match.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;

public class HintDataInfo {
    public static final Log log = LogFactory.getLog(HintDataInfo.class);
    private final String billAlias;
    private final DynamicObject data;
    private Map<String, Object> cacheValue = new HashMap<>(16);

    public HintDataInfo(String billAlias, DynamicObject data) {
        this.billAlias = billAlias;
        this.data = data;
    }

    /**
     * Returns the shared cache itself, so the result may also hold fields cached by earlier calls.
     * While the cache starts empty, every requested var is read, even a duplicate one. After that,
     * only vars not yet cached are read.
     */
    public Map<String, Object> getValueMap(Collection<String> vars) {
        boolean isInit = cacheValue.isEmpty();

        for(String var : vars) {
            if (isInit || !cacheValue.containsKey(var)) {
                this.cacheMapValue(this.billAlias, var);
            }
        }

        return cacheValue;
    }

    private void cacheMapValue(String billAlias, String var) {
        Object value;
        try {
            value = this.data.get(var);
        } catch (Exception e) {
            log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(EngineLang.getHintBillFieldFail(billAlias, var));
        }

        // A null value can mean either an unset field or an unknown name, so the type's property
        // is checked, and only the first case is cached as null.
        if (value == null){
            DynamicObjectType dataEntityType = this.data.getDataEntityType();
            DynamicProperty property = dataEntityType.getProperty(var);
            if (property == null){
                throw new KDBizException(var + " not exist!");
            }
        }
        this.cacheValue.put(var, value);
    }

    public DynamicObject getData() {
        return this.data;
    }
}
