/*
 * Immutable record of one failed target rule, which CompareServiceImpl stores under the target's
 * key. displayName is the target's own when checkSource is true and the source's otherwise.
 */
package kd.tmc.fca.common.compare;

import kd.tmc.fca.common.enums.SymbolEnum;

/**
 * 功能描述：未通过的比较规则：目标单据（分录）id、字段、应满足的符号及比较值的显示值
 */
public class CompareResult {

    private final Object id;
    private final String fieldKey;
    private final SymbolEnum symbolEnum;
    private final String displayName;
    /**
     * Tells which side the display name came from and whether the expected value was fixed.
     */
    private final boolean checkSource;

    public CompareResult(Object id, String fieldKey, SymbolEnum symbolEnum, String displayName, boolean checkSource) {
        this.id = id;
        this.fieldKey = fieldKey;
        this.symbolEnum = symbolEnum;
        this.displayName = displayName;
        this.checkSource = checkSource;
    }

    public Object getId() {
        return id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public SymbolEnum getSymbolEnum() {
        return symbolEnum;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isCheckSource() {
        return checkSource;
    }
}
