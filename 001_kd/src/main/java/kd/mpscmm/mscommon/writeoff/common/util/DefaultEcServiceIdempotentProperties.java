/*
 * Builds an idempotency key for an eventually consistent service call from the service class name
 * and a SHA-256 hash of the parameter as JSON. The JSON has its fields and map keys sorted, so
 * equal parameters give the same key whatever their insertion order.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * 最终一致性服务默认的幂等设置：幂等键为服务类名加参数内容（JSON）的摘要，同一服务收到内容相同的参数视为重复投递
 */
public class DefaultEcServiceIdempotentProperties {

    /**
     * @param serviceClassName 服务类名
     * @param param 服务参数
     * @return 幂等设置
     */
    public static IdempotentProperties generate(String serviceClassName, Object param) {
        // Sorting makes the text depend only on content; maps {a=1,b=2} and {b=2,a=1} serialize
        // alike.
        String paramText = JSON.toJSONString(param, SerializerFeature.MapSortField, SerializerFeature.SortField);
        return new IdempotentProperties(serviceClassName + "#" + sha256(paramText));
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives exactly two lowercase hex digits, so the digest text is always
                // 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
