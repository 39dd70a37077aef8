/* Stand-in for the host platform's query service: flat rows from the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private static final Pattern COUNT = Pattern.compile("(?i)count\\(\\s*distinct\\s+([\\w.]+)\\s*\\)\\s+as\\s+(\\w+)");

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.query(entityName, selectFields, filters, orderBys, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Query.query(entityName, selectFields, filters, orderBys, top);
    }

    /**
     * The rows of a query as a data set; a selected "count(distinct x) as name" gives one row with
     * the number of distinct values of x over the matching rows.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        Matcher count = COUNT.matcher(selectFields.trim());
        List<Map<String, Object>> rows = new ArrayList<>();
        // Only a select made of exactly one "count(distinct x) as name" is counted here; the
        // platform's query service runs such select expressions as SQL alongside other fields.
        if (count.matches()) {
            Set<Object> distinct = new HashSet<>();
            Query.query(entityName, count.group(1), filters, null, 0).forEach(r -> distinct.add(r.get(count.group(1))));
            rows.add(Map.of(count.group(2), distinct.size()));
        } else {
            Query.query(entityName, selectFields, filters, orderBys, 0).forEach(r -> rows.add(new LinkedHashMap<>(r.getValues())));
        }
        return new DataSet(rows);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.bills(entityName, filters).isEmpty();
    }
}
