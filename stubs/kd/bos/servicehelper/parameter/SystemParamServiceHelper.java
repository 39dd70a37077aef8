/*
 * Stand-in for the host platform's system parameters. They live in the store as the entity
 * bos_appparam: one row per application and organization, {"app": appId, "org": orgId, ...}, the
 * other fields being the parameters by name.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class SystemParamServiceHelper {
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> values = loadAppParameter(param.getAppId(), orgId);
            if (values != null) {
                result.put(String.valueOf(orgId), values);
            }
        }
        return result;
    }

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        Map<String, Object> values = loadAppParameter(param.getAppId(), param.getOrgId());
        return values == null ? null : values.get(name);
    }

    private static Map<String, Object> loadAppParameter(String appId, Long orgId) {
        for (DynamicObject row : Store.rows("bos_appparam")) {
            if (Values.same(row.get("app"), appId) && Values.same(row.get("org"), orgId)) {
                return new HashMap<>(row.getValues());
            }
        }
        return null;
    }
}
