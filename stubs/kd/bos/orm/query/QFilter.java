/*
 * Stand-in for the host platform's query filter: property, operator, value, with and/or filters
 * chained to it, evaluated in memory left to right on the values a resolver gives for a property.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.host.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property this filter and its chained filters read. */
    public void collectProperties(Set<String> properties) {
        properties.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(properties);
        }
    }

    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(Object actual) {
        if (actual instanceof Collection && !"is null".equals(cp)) {
            Collection<?> all = (Collection<?>) actual;
            boolean negative = "<>".equals(cp) || "!=".equals(cp) || "not in".equals(cp);
            return negative ? all.stream().allMatch(this::testSelf) : all.stream().anyMatch(this::testSelf);
        }
        switch (cp) {
            case "=":
                return Values.same(actual, value);
            case "<>":
            case "!=":
                return !Values.same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> Values.same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> Values.same(actual, v));
            case ">":
                return actual != null && Values.compare(actual, value) > 0;
            case ">=":
                return actual != null && Values.compare(actual, value) >= 0;
            case "<":
                return actual != null && Values.compare(actual, value) < 0;
            case "<=":
                return actual != null && Values.compare(actual, value) <= 0;
            case "is null":
                return actual == null || (actual instanceof Collection && ((Collection<?>) actual).isEmpty());
            default:
                // Any operator not matched above, "like" among them, throws here, while the
                // platform's QFilter accepts "like" and hands it on to its SQL query.
                throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
