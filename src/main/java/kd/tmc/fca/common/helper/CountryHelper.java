/*
 * Tells whether a country record is mainland China by matching its number to CN; null counts as
 * not China.
 */
package kd.tmc.fca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 功能描述：国家地区帮助类
 */
public class CountryHelper {

    /**
     * 中国大陆的国家地区编码
     */
    private static final String CHINA = "CN";

    /**
     * 是否中国大陆；国家地区为空时不是
     */
    public static boolean isChina(DynamicObject country) {
        return country != null && CHINA.equals(country.getString("number"));
    }
}
