/*
 * Builds the user-facing messages of fund allocation. Each is loaded through ResManager with its
 * Chinese text and its own FcaBizResource_n key under the system type tmc-fca-common. Some come
 * back as patterns for callers to fill, while others are filled here.
 */
package kd.tmc.fca.common.resource;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * 功能描述：资金调度业务提示文本
 */
public class FcaBizResource {

    private static final String SYSTEM_TYPE = "tmc-fca-common";

    /**
     * Every message goes through here with the same system type and an empty argument array.
     */
    private static String load(String text, String key) {
        return ResManager.loadKDString(text, key, SYSTEM_TYPE, new Object[0]);
    }

    /**
     * 子账户与母账户银行类别不一致的确认提示：%1$s 子账户银行账号，%2$s 母账户银行类别
     */
    public static String getTipSonacctComfirm() {
        return load("子账户“%1$s”的银行类别与母账户的银行类别“%2$s”不一致，请确认。", "FcaBizResource_0");
    }

    public static String getAutoUp() {
        return load("自动上划", "FcaBizResource_1");
    }

    public static String getAutoDown() {
        return load("自动下拨", "FcaBizResource_2");
    }

    /**
     * 自动划拨执行结果
     */
    public String getAutoLogMain(int succCount, int failCount, String typeName) {
        // Arguments are reordered to fit the pattern: typeName fills %1$s, succCount %2$d and
        // failCount %3$d, so 3, 1 and 自动上划 give 自动上划执行完成：成功3条，失败1条。
        return String.format(load("%1$s执行完成：成功%2$d条，失败%3$d条。", "FcaBizResource_3"), typeName, succCount, failCount);
    }

    public static String getAutoNoStrategy() {
        return load("子账户未设置划拨策略。", "FcaBizResource_4");
    }

    public static String getAutoEnableStrategy() {
        return load("划拨策略已禁用。", "FcaBizResource_5");
    }

    public static String getAutoNoBeiDown() {
        return load("母账户未开通银企互联，不能提交银企下拨。", "FcaBizResource_6");
    }

    public static String getAutoNoBeiUp() {
        return load("子账户未开通银企互联，不能提交银企上划。", "FcaBizResource_7");
    }

    public static String getAutoMasterAcctNormal() {
        return load("母账户状态不是正常，不能上划。", "FcaBizResource_8");
    }

    public static String getAutoChildAcctNormal() {
        return load("子账户状态不是正常，不能上划。", "FcaBizResource_9");
    }

    /**
     * 参考划拨金额不大于零
     */
    public static String getAutoRefAmtZero(BigDecimal refAmt) {
        // A null amount shows as 0; others drop trailing zeros and avoid exponent form, so 100.00
        // shows as 100 and 0.00 as 0.
        return String.format(load("参考划拨金额为%s，不生成划拨单。", "FcaBizResource_10"),
                refAmt == null ? "0" : refAmt.stripTrailingZeros().toPlainString());
    }

    public static String getAutoSuccUp() {
        return load("生成上划单成功。", "FcaBizResource_11");
    }

    public static String getAutoSuccDown() {
        return load("生成下拨单成功。", "FcaBizResource_12");
    }

    /**
     * 划拨单未生成：%s 为失败原因
     */
    public static String getAutoNoGen() {
        // Left as a pattern: the caller formats %s with the failure reason.
        return load("划拨单生成失败：%s", "FcaBizResource_13");
    }
}
