/*
 * Stand-in for the host platform's JSON serialization, on fastjson. Integral numbers read into a
 * map or list come back as longs, the type the host's ids have.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        T value = JSON.parseObject(json, clazz);
        return (T) longs(value);
    }

    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, longs(v)));
            ((Map<Object, Object>) value).putAll(map);
            return value;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(longs(v)));
            ((List<Object>) value).clear();
            ((List<Object>) value).addAll(list);
            return value;
        }
        return value;
    }
}
