/*
 * Parses trimmed text to BigDecimal; null or blank gives zero, and non-numeric text throws
 * NumberFormatException.
 */
package kd.tmc.fca.common.util;

import java.math.BigDecimal;

/**
 * 功能描述：文本转金额
 */
public class String2DecUtil {

    /**
     * 文本转金额，空文本为零
     */
    public static BigDecimal string2Dec(String value) {
        if (value == null || value.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.trim());
    }
}
