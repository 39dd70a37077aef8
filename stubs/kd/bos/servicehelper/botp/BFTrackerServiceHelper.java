/* Stand-in for the host platform's bill links: the source-target links the conversion records. */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Conversion;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findSourceBills(String entityKey, Long[] ids) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (DynamicObject link : Conversion.links(entityKey, ids, false)) {
            sources.computeIfAbsent(link.getString("sourceentity"), k -> new HashSet<>()).add(link.getLong("sourceid"));
        }
        return sources;
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityKey, Long[] ids) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (DynamicObject link : Conversion.links(entityKey, ids, true)) {
            targets.computeIfAbsent(link.getString("targetentity"), k -> new HashSet<>()).add(link.getLong("targetid"));
        }
        return targets;
    }
}
