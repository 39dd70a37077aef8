/*
 * Stand-in host: data objects from and to the JSON of a scenario. An object {"$ref": entity, "id": n}
 * is a reference to a stored row; another object is an embedded reference (its type from "$type",
 * else the key); an array of objects is an entry collection; integral numbers are longs.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class Json {
    private Json() {
    }

    /** A bill of the entity: its type is the entity's bill type. */
    public static DynamicObject toBill(String entity, JSONObject json) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        toObject(entity, json).getValues().forEach(bill::set);
        return bill;
    }

    public static DynamicObject toObject(String entity, JSONObject json) {
        if (json.containsKey("$ref")) {
            return DynamicObject.refStub(json.getString("$ref"), plainValue(json.get("id")));
        }
        String type = json.containsKey("$type") ? json.getString("$type") : entity;
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!"$type".equals(e.getKey())) {
                obj.set(e.getKey(), toValue(e.getKey(), e.getValue()));
            }
        }
        return obj;
    }

    public static Object toValue(String key, Object v) {
        if (v instanceof JSONObject) {
            return toObject(key, (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            if (!array.isEmpty() && !(array.get(0) instanceof JSONObject)) {
                List<Object> list = new ArrayList<>();
                array.forEach(o -> list.add(plainValue(o)));
                return list;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object o : array) {
                rows.add(toObject(key, (JSONObject) o));
            }
            return rows;
        }
        return plainValue(v);
    }

    private static Object plainValue(Object v) {
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    /** A data object as plain maps and lists: a stored reference as {"$ref": entity, "id": n}. */
    public static Object toPlain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            if (obj.isRefStub()) {
                map.put("$ref", obj.getDataEntityType().getName());
                map.put("id", obj.getPkValue());
                return map;
            }
            obj.getValues().forEach((k, value) -> map.put(k, toPlain(value)));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(o -> list.add(toPlain(o)));
            return list;
        }
        if (v instanceof Date || v instanceof BigDecimal) {
            return Values.toStr(v);
        }
        return v;
    }
}
