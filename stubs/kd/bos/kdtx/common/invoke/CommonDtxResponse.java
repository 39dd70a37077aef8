/* Stand-in for the host platform's response of an eventual-consistency branch: named values. */
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;
import java.util.Map;

public class CommonDtxResponse extends DtxResponse {
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
