/*
 * Stand-in host: queries over the in-memory store. A query that selects or filters on entry fields
 * ("entrys.x") gives one flat row per entry, keyed by the selected names as written (or their alias, with or without "as");
 * a reference selected bare gives its id; a path through references follows them.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One bill with, where entry fields are read, one of its entry rows. */
    public static final class Context {
        final DynamicObject bill;
        final String entryKey;
        final DynamicObject entry;

        Context(DynamicObject bill, String entryKey, DynamicObject entry) {
            this.bill = bill;
            this.entryKey = entryKey;
            this.entry = entry;
        }

        public Object resolve(String path) {
            if (path.trim().matches("\\d+")) {
                // a number in place of a property is itself, as in SQL ("1 = 1")
                return Long.valueOf(path.trim());
            }
            String[] segs = path.trim().split("\\.");
            Object cur = bill;
            int i = 0;
            if (entryKey != null && segs[0].equals(entryKey)) {
                cur = entry;
                i = 1;
            }
            for (; i < segs.length; i++) {
                cur = step(cur, segs[i]);
            }
            return plainResult(cur);
        }
    }

    private static Object step(Object cur, String seg) {
        if (cur instanceof DynamicObject) {
            return ((DynamicObject) cur).get(seg);
        }
        if (cur instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object o : (Collection<?>) cur) {
                Object v = step(o, seg);
                if (v instanceof Collection) {
                    all.addAll((Collection<?>) v);
                } else if (v != null) {
                    all.add(v);
                }
            }
            return all;
        }
        return null;
    }

    private static Object plainResult(Object v) {
        if (v instanceof DynamicObject) {
            return Values.plain(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                all.add(plainResult(o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")
                        ? ((DynamicObject) o).get("fbasedataid") : o));
            }
            return all;
        }
        return v;
    }

    /** The entry key of a bill that one of the paths reads, or null. */
    private static String entryKey(DynamicObject bill, Collection<String> paths) {
        for (String path : paths) {
            String[] segs = path.trim().split("\\.");
            Object v = bill.getValues().get(segs[0]);
            if (segs.length > 1 && v instanceof DynamicObjectCollection && !segs[1].startsWith("fbasedataid")) {
                return segs[0];
            }
        }
        return null;
    }

    public static List<Context> contexts(String entity, Collection<String> paths) {
        List<Context> contexts = new ArrayList<>();
        for (DynamicObject bill : Store.rows(entity)) {
            String key = entryKey(bill, paths);
            DynamicObjectCollection entries = key == null ? null : bill.getDynamicObjectCollection(key);
            if (entries == null || entries.isEmpty()) {
                contexts.add(new Context(bill, key, null));
            } else {
                for (DynamicObject entry : entries) {
                    contexts.add(new Context(bill, key, entry));
                }
            }
        }
        return contexts;
    }

    public static boolean test(Context ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(ctx::resolve)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Set<String> filterPaths(QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        return paths;
    }

    /** The flat rows of a query, ordered and cut to top rows when asked (top <= 0: all). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> selected = new ArrayList<>();
        for (String field : fields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            // "path alias" or "path as alias"
            String[] parts = f.split("(?i)\\s+(as\\s+)?");
            selected.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[parts.length - 1].trim() : parts[0].trim()});
        }
        Set<String> paths = new LinkedHashSet<>();
        selected.forEach(s -> paths.add(s[0]));
        paths.addAll(filterPaths(filters));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        List<Context> matched = new ArrayList<>();
        for (Context ctx : contexts(entity, paths)) {
            if (test(ctx, filters)) {
                matched.add(ctx);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<Context> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Context> one = (a, b) -> Values.compare(a.resolve(words[0]), b.resolve(words[0]));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    one = one.reversed();
                }
                order = order == null ? one : order.thenComparing(one);
            }
            matched.sort(order);
        }
        for (Context ctx : matched) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObjectType rowType = new DynamicObjectType(entity);
            DynamicObject row = new DynamicObject(rowType);
            for (String[] s : selected) {
                rowType.registerSimpleProperty(new DynamicSimpleProperty(s[1], Object.class, null));
                row.set(s[1], ctx.resolve(s[0]));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The stored bills that hold a row matching every filter. */
    public static List<DynamicObject> bills(String entity, QFilter[] filters) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Context ctx : contexts(entity, filterPaths(filters))) {
            if (!bills.contains(ctx.bill) && test(ctx, filters)) {
                bills.add(ctx.bill);
            }
        }
        return bills;
    }
}
