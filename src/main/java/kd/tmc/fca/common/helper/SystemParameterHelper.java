/*
 * Reads per-organisation boolean parameters of the fund allocation app through SysParameterHelp,
 * choosing the parameter key from the arguments.
 */
package kd.tmc.fca.common.helper;

import kd.tmc.fca.common.util.SysParameterHelp;

/**
 * 功能描述：资金调度系统参数
 */
public class SystemParameterHelper {

    /**
     * 确认付款前是否需匹配交易明细：上划单取 isupneedmatch，下拨单取 isdownneedmatch
     */
    public static boolean isNeedMatch(Long orgId, String entityKey) {
        // Any entity other than fca_transupbill, null included, reads the down-bill key
        // isdownneedmatch.
        String key = "fca_transupbill".equals(entityKey) ? "isupneedmatch" : "isdownneedmatch";
        return SysParameterHelp.getFcaParameterBoolean(orgId, key);
    }

    /**
     * 付款成功时是否以付款日期更新账务日期
     */
    public static boolean isUpdateBookDate(Long orgId) {
        return SysParameterHelp.getFcaParameterBoolean(orgId, "isupdatebookdate");
    }

    /**
     * 是否显示内部账户（生成内部账户收付款单）
     */
    public static boolean isShowInternalAccount(Long orgId) {
        return SysParameterHelp.getFcaParameterBoolean(orgId, "isshowinternalaccount");
    }
}
