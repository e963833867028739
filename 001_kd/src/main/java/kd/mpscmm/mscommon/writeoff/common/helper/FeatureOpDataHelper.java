/*
 * Reports one feature-usage record, tagged with the fixed write-off feature code and a
 * caller-supplied description. The collector and data classes are loaded by name through
 * reflection, so this module has no compile-time dependency on them. Any exception from loading,
 * constructing or invoking them is logged and not rethrown, so reporting never interrupts the
 * caller.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FeatureOpDataHelper {
    private static final Log logger = LogFactory.getLog(FeatureOpDataHelper.class);
    public static final String  WTITEOFF_SERVICE_FEATURE_CODE = "FB-20250612-0002";

    /**
     * 上报服务特征数据
     *
     * @param description 描述
     */
    public static void addReserveServiceDataCollector(String description) {
        try {
            Class<?> kafkaCollectorClass = Class.forName("kd.bos.government.featureopration.KafkaCollectorImpl");
            Class<?> featureOperationDataClass = Class.forName("kd.bos.government.featureopration.FeatureOperationData");
            Constructor<?> kafkaCollectorConstructor = kafkaCollectorClass.getConstructor();
            Object reporter = kafkaCollectorConstructor.newInstance();
            Constructor<?> featureOperationDataConstructor = featureOperationDataClass
                    .getConstructor(String.class, String.class);
            Object data = featureOperationDataConstructor.newInstance(FeatureOpDataHelper.WTITEOFF_SERVICE_FEATURE_CODE,
                    description);
            // record is looked up with the loaded data class as its exact parameter type, so it
            // must declare that signature.
            Method recordMethod = kafkaCollectorClass.getMethod("record", featureOperationDataClass);
            recordMethod.invoke(reporter, data);
        } catch (Exception e) {
            logger.error("FeatureOperationDataCollector error", e);
        }
    }
}
