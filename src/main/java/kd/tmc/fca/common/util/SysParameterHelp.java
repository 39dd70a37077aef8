/*
 * Reads one organisation's fund allocation app parameter through the platform's cached parameter
 * service and turns it into a boolean.
 */
package kd.tmc.fca.common.util;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 功能描述：资金调度应用参数
 */
public class SysParameterHelp {

    /**
     * 资金调度应用
     */
    private static final String FCA_APP_ID = "fca";

    /**
     * 组织的资金调度参数，未设置为 false
     */
    public static boolean getFcaParameterBoolean(Long orgId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(FCA_APP_ID);
        appParam.setOrgId(orgId);
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        // A Boolean is returned as is; anything else is true only if its text is exactly 1 or
        // true, so null gives false.
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }
}
