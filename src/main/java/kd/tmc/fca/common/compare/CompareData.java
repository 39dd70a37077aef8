/*
 * Describes one field value on either side of a comparison run by CompareServiceImpl. Source
 * entries leave the id and symbol null and checkSource false. Target entries carry the target bill
 * or entry id plus either a symbol or the checkSource flag. All fields are final and are set
 * through the private constructor.
 */
package kd.tmc.fca.common.compare;

import kd.tmc.fca.common.enums.SymbolEnum;

/**
 * 功能描述：比较数据。源数据只有字段、值和显示值；目标数据还带目标单据（分录）id，以及比较规则：
 * 与源值按符号比较，或校验源值等于给定值（checkSource）。
 */
public class CompareData {

    private final Object id;
    private final String fieldKey;
    private final Object value;
    private final String displayName;
    private final SymbolEnum symbolEnum;
    private final boolean checkSource;

    /**
     * 源数据，显示值为值本身
     */
    public CompareData(String fieldKey, Object value) {
        // A null value gives a null display name; otherwise a value such as 100 displays as "100".
        this(null, fieldKey, value, value == null ? null : String.valueOf(value), null, false);
    }

    /**
     * 源数据，带显示值（如币种名称、按精度处理后的金额）
     */
    public CompareData(String fieldKey, Object value, Object display) {
        this(null, fieldKey, value, display == null ? null : String.valueOf(display), null, false);
    }

    /**
     * 目标数据：源数据的值应等于 value，displayName 为 value 的显示值
     */
    public CompareData(Object id, String fieldKey, Object value, String displayName, boolean checkSource) {
        // Always uses EQUALS. With checkSource true, the service tests the source value against
        // this fixed value and reports this displayName.
        this(id, fieldKey, value, displayName, SymbolEnum.EQUALS, checkSource);
    }

    /**
     * 目标数据：值应与源数据的值满足 symbolEnum
     */
    public CompareData(Object id, String fieldKey, Object value, SymbolEnum symbolEnum) {
        // Sets no display name, so when the check fails the service reports the source's display
        // name instead.
        this(id, fieldKey, value, null, symbolEnum, false);
    }

    private CompareData(Object id, String fieldKey, Object value, String displayName, SymbolEnum symbolEnum, boolean checkSource) {
        this.id = id;
        this.fieldKey = fieldKey;
        this.value = value;
        this.displayName = displayName;
        this.symbolEnum = symbolEnum;
        this.checkSource = checkSource;
    }

    public Object getId() {
        return id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Object getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public SymbolEnum getSymbolEnum() {
        return symbolEnum;
    }

    public boolean isCheckSource() {
        return checkSource;
    }
}
