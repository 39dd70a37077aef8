/*
 * Lists the three payment channels, each with a stored code and a localized name. getName reads
 * the tmc-fca-common resources by nameKey. isBEI matches only the code "bei" and returns false for
 * null.
 */
package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 功能描述：支付渠道
 */
public enum FcaTransPayChanEnum {
    BEI("bei", "FcaTransPayChanEnum_0", "银企互联"),
    ONLINE("online", "FcaTransPayChanEnum_1", "网上银行"),
    COUNTER("counter", "FcaTransPayChanEnum_2", "柜台");

    private final String value;
    private final String nameKey;
    private final String name;

    FcaTransPayChanEnum(String value, String nameKey, String name) {
        this.value = value;
        this.nameKey = nameKey;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameKey, "tmc-fca-common", new Object[0]);
    }

    public static boolean isBEI(String value) {
        return BEI.value.equals(value);
    }
}
