/*
 * Stand-in host: the in-memory store that holds the rows of each entity. Saving assigns ids from
 * one counter (long ids, as the host's are) (to the bill and its entry rows), keeps a copy whose references to stored rows are
 * stubs, and loading hands out copies, as the host's database would. Entry fields that the host
 * keeps in a column of the module's tables (the registry's column.* lines) live there alone: a save
 * writes them to the entry's row, every read takes them from it. A snapshot of the rows lets a
 * failed operation be undone.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100_000_000_000L);

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized Collection<DynamicObject> rows(String entity) {
        Collection<DynamicObject> rows = new ArrayList<>(TABLES.getOrDefault(entity, Map.of()).values());
        readColumns(entity, rows);
        return rows;
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        Map<Object, DynamicObject> rows = TABLES.get(entity);
        DynamicObject row = rows == null || id == null ? null : rows.get(Values.plain(id));
        if (row != null) {
            readColumns(entity, List.of(row));
        }
        return row;
    }

    /** A copy of every stored row. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> snapshot = new LinkedHashMap<>();
        TABLES.forEach((entity, rows) -> {
            Map<Object, DynamicObject> copies = new LinkedHashMap<>();
            rows.forEach((id, row) -> copies.put(id, copy(row, true)));
            snapshot.put(entity, copies);
        });
        return snapshot;
    }

    /** Puts the rows back as they were in the snapshot. */
    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    public static synchronized void remove(String entity, Object id) {
        Map<Object, DynamicObject> rows = TABLES.get(entity);
        if (rows != null) {
            rows.remove(Values.plain(id));
        }
    }

    /** Saves a bill under its type's entity: ids are set on the given object, a copy is stored. */
    public static Object save(DynamicObject bill) {
        synchronized (Store.class) {
            assignIds(bill);
            TABLES.computeIfAbsent(bill.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(Values.plain(bill.getPkValue()), copy(bill, true));
            writeColumns(bill);
        }
        Conversion.onSave(bill);
        return bill.getPkValue();
    }

    /** Each entry gets its row in the table; a field it holds is written to its column. */
    private static void writeColumns(DynamicObject bill) {
        Registry.columns(bill.getDataEntityType().getName()).forEach((path, column) -> {
            String[] field = path.split("\\.");
            List<Object[]> empty = new ArrayList<>();
            List<Object[]> set = new ArrayList<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection(field[0])) {
                Object value = entry.get(field[1]);
                if (value == null) {
                    empty.add(new Object[]{entry.getPkValue()});
                } else {
                    // A checkbox is kept in its one-character column as '1' or '0'.
                    set.add(new Object[]{entry.getPkValue(), value instanceof Boolean flag ? (flag ? "1" : "0") : value});
                }
            }
            DB.executeBatch(null, "MERGE INTO " + column[0] + " (fentryid) KEY (fentryid) VALUES (?)", empty);
            DB.executeBatch(null, "MERGE INTO " + column[0] + " (fentryid, " + column[1] + ") KEY (fentryid) VALUES (?, ?)", set);
        });
    }

    /** Each entry's field is read from its column, one query a field for all the bills. */
    private static void readColumns(String entity, Collection<DynamicObject> bills) {
        Registry.columns(entity).forEach((path, column) -> {
            String[] field = path.split("\\.");
            Map<Long, Object> values = new HashMap<>();
            try (DataSet ds = DB.queryDataSet("store", null, "SELECT fentryid, " + column[1] + " FROM " + column[0])) {
                for (Row row : ds) {
                    values.put(row.getLong("fentryid"), row.get(column[1]));
                }
            }
            for (DynamicObject bill : bills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection(field[0])) {
                    if (values.containsKey(Values.toLong(entry.getPkValue()))) {
                        entry.set(field[1], values.get(Values.toLong(entry.getPkValue())));
                    }
                }
            }
        });
    }

    /** Gives the bill and its entry rows an id where they have none. */
    public static void assignIds(DynamicObject obj) {
        if (Values.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        } else {
            obj.set("id", Values.plain(obj.getPkValue()));
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /**
     * A copy of a bill: its entry rows copied too, references shared (or kept as stubs when stored).
     * A copy handed out by a load is marked as read from the database.
     */
    public static DynamicObject copy(DynamicObject src, boolean stubReferences) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        copy.getDataEntityState().setFromDatabase(!stubReferences);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            copy.set(e.getKey(), copyValue(e.getValue(), stubReferences));
        }
        return copy;
    }

    private static Object copyValue(Object v, boolean stubReferences) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(copy(row, stubReferences));
            }
            return rows;
        }
        if (v instanceof DynamicObject && stubReferences) {
            DynamicObject ref = (DynamicObject) v;
            String entity = ref.getDataEntityType().getName();
            if (!ref.isRefStub() && find(entity, ref.getPkValue()) != null) {
                return DynamicObject.refStub(entity, Values.plain(ref.getPkValue()));
            }
        }
        return v;
    }
}
