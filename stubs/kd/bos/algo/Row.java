/* Stand-in for the host platform's data set row: values by column name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.host.Values;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    /** Every column of the row, by lower-case name, for printing. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase());
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Values.toLong(v);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : Values.toStr(v);
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) Values.toLong(v);
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }
}
