/* Stand-in for the host platform's conversion service: converts stored source bills by a rule (see kd.bos.host.Conversion). */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.host.Conversion;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {
    /**
     * Converts the source bills of the ids into bills of the target entity by the rule (or the
     * first enabled rule from source to target when ruleId is null), taking only the given entries
     * when entryIds is not null.
     */
    public static ConvertOperationResult push(String ruleId, String sourceEntity, String targetEntity, Object[] sourceIds,
                                              Set<Object> entryIds) {
        DynamicObject rule = Conversion.findRule(ruleId, sourceEntity, targetEntity);
        if (rule == null) {
            ConvertOperationResult result = new ConvertOperationResult();
            result.setSuccess(false);
            result.setMessage("no conversion rule from " + sourceEntity + " to " + targetEntity);
            return result;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(sourceIds,
                kd.bos.entity.EntityMetadataCache.getDataEntityType(sourceEntity));
        return Conversion.convert(rule, targetEntity, Arrays.asList(bills), entryIds);
    }
}
