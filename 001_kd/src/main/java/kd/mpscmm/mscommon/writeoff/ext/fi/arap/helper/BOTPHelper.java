package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 单据转换（BOTP）下推
 */
public class BOTPHelper {

    /**
     * 按转换规则整单下推，生成的目标单未保存
     *
     * @param srcEntity    源单标识
     * @param tgtEntity    目标单标识
     * @param ruleId       转换规则ID
     * @param srcIds       源单ID
     * @param customParams 传给转换规则的自定义参数
     * @return 目标单
     */
    public static List<DynamicObject> push(String srcEntity, String tgtEntity, String ruleId, List<Long> srcIds, Map<String, String> customParams) {
        return ConvertServiceHelper.push(srcEntity, tgtEntity, ruleId, srcIds, customParams);
    }
}
