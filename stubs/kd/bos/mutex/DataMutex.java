/*
 * Stand-in for the host platform's data mutex: one in-memory lock table keyed by entity, data id
 * and group. A lock the scenario names (held elsewhere) is refused to every request; locks taken
 * here are held until released.
 */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataMutex implements Closeable {
    private static final Set<String> LOCKS = new HashSet<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Object entityKey, Object dataObjId, Object groupId) {
        return entityKey + "/" + dataObjId + "/" + groupId;
    }

    /** Takes the lock if it is free; false when it is held. */
    public static synchronized boolean require(String entityKey, String dataObjId, String groupId) {
        return LOCKS.add(key(entityKey, dataObjId, groupId));
    }

    public static synchronized void release(String entityKey, String dataObjId, String groupId) {
        LOCKS.remove(key(entityKey, dataObjId, groupId));
    }

    /** Drops every lock: a new run of the host. */
    public static synchronized void clear() {
        LOCKS.clear();
    }

    public Map<String, Boolean> batchrequire(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> p : params) {
            result.put(String.valueOf(p.get("dataObjId")), require(String.valueOf(p.get("entityKey")),
                    String.valueOf(p.get("dataObjId")), String.valueOf(p.get("groupId"))));
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> p : params) {
            release(String.valueOf(p.get("entityKey")), String.valueOf(p.get("dataObjId")), String.valueOf(p.get("groupId")));
            result.put(String.valueOf(p.get("dataObjId")), Boolean.TRUE);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
    }
}
