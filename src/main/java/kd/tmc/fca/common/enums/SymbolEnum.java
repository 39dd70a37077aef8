/*
 * Lists the comparison symbols that CompareServiceImpl applies; only LESS_EQUALS compares
 * numerically, and getName reads the localized label.
 */
package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 功能描述：比较符号
 */
public enum SymbolEnum {
    EQUALS("SymbolEnum_0", "等于"), LESS_EQUALS("SymbolEnum_1", "小于等于");

    private final String nameKey;
    private final String name;

    SymbolEnum(String nameKey, String name) {
        this.nameKey = nameKey;
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameKey, "tmc-fca-common", new Object[0]);
    }
}
