/* Stand-in for the treasury base framework's mutex helper: hands on to the host's lock table. */
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mutex.DataMutex;

public class MutexServiceHelper {
    public static Map<String, Boolean> batchRequest(List<String> ids, String entityKey, String groupId) {
        Map<String, Boolean> result = new HashMap<>();
        for (String id : ids) {
            result.put(id, DataMutex.require(entityKey, id, groupId));
        }
        return result;
    }

    public static boolean request(String id, String entityKey, String groupId) {
        return DataMutex.require(entityKey, id, groupId);
    }

    public static void release(String id, String entityKey, String groupId) {
        DataMutex.release(entityKey, id, groupId);
    }

    public static void batchRelease(List<String> ids, String entityKey, String groupId) {
        for (String id : ids) {
            DataMutex.release(entityKey, id, groupId);
        }
    }
}
