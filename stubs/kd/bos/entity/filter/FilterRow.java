/* Stand-in for the host platform's filter row: field, compare type (=, <>, >, >=, <, <=, in), value, and "and"/"or" to the rows before it. */
package kd.bos.entity.filter;

public class FilterRow {
    private String fieldName;
    private String compareType = "=";
    private String value;
    private String logic = "and";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
