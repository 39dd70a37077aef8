/*
 * Stand-in host: the in-memory store that holds the rows of each entity. Saving assigns ids from
 * one counter (long ids, as the host's are) (to the bill and its entry rows), keeps a copy whose references to stored rows are
 * stubs, and loading hands out copies, as the host's database would.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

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
        return new ArrayList<>(TABLES.getOrDefault(entity, Map.of()).values());
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        Map<Object, DynamicObject> rows = TABLES.get(entity);
        return rows == null || id == null ? null : rows.get(Values.plain(id));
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
        }
        Conversion.onSave(bill);
        return bill.getPkValue();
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
