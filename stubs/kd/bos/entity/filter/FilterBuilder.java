/* Stand-in for the host platform's filter builder: a filter condition as a query filter (null without rows). */
package kd.bos.entity.filter;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    /**
     * The entity type and isBaseData are ignored here, so field names go into the filter exactly
     * as written.
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean isBaseData) {
        this.condition = condition;
    }

    public void buildFilter(boolean isBaseData) {
        qFilter = null;
        for (FilterRow row : condition == null ? Arrays.<FilterRow>asList() : condition.getFilterRow()) {
            Object value = "in".equalsIgnoreCase(row.getCompareType())
                    ? Arrays.asList(row.getValue().split("\\s*,\\s*")) : row.getValue();
            QFilter next = new QFilter(row.getFieldName(), row.getCompareType(), value);
            if (qFilter == null) {
                qFilter = next;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(next);
            } else {
                qFilter.and(next);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
