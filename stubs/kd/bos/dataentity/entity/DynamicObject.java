/*
 * Stand-in for the host platform's data object: a map of property name to value with its type
 * (entity name). Entry rows are a DynamicObjectCollection under their entry key; a reference is an
 * embedded DynamicObject, and a reference saved in the store is kept as a stub that resolves to the
 * stored row when read. get("a.b") follows references; typed getters convert plainly.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean refStub;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, boolean plain) {
        this(type);
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    /** A reference to a stored row: only its type and id, read through the store. */
    public static DynamicObject refStub(String entity, Object id) {
        DynamicObject stub = new DynamicObject(new DynamicObjectType(entity));
        stub.values.put("id", id);
        stub.refStub = true;
        return stub;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public boolean isRefStub() {
        return refStub;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        if (!values.containsKey(name) && name.contains(".")) {
            Object value = this;
            for (String seg : name.split("\\.")) {
                if (!(value instanceof DynamicObject)) {
                    return null;
                }
                value = ((DynamicObject) value).get(seg);
            }
            return value;
        }
        return resolve(values.get(name));
    }

    private static Object resolve(Object value) {
        if (value instanceof DynamicObject && ((DynamicObject) value).refStub) {
            DynamicObject stub = (DynamicObject) value;
            DynamicObject stored = Store.find(stub.type.getName(), stub.getPkValue());
            return stored != null ? stored : stub;
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Values.toStr(v);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public Integer getInteger(String name) {
        return getInt(name);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /**
     * Any name without a stored collection gets a new empty one, kept on the object so later adds
     * persist; no entry has to be declared first.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
