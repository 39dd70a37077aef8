/*
 * Stand-in for the host platform's write-back to source bills. A write-back rule row of the store's
 * botp_writebackrule {"source", "target", "fields": [{"from": target field, "to": source field}]}
 * sums the field over the linked target bills onto each source bill; without a rule nothing is
 * written.
 */
package kd.bos.service.botp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Conversion;
import kd.bos.host.Store;

public class BFTrackerServiceImpl {
    public void invokeWriteBack(String operationKey, String entityKey, DynamicObject[] bills) {
        Object[] ids = java.util.Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        for (DynamicObject rule : Store.rows("botp_writebackrule")) {
            if (!entityKey.equals(rule.getString("target"))) {
                continue;
            }
            for (DynamicObject link : Conversion.links(entityKey, ids, false)) {
                DynamicObject source = Store.find(link.getString("sourceentity"), link.get("sourceid"));
                if (source == null || !link.getString("sourceentity").equals(rule.getString("source"))) {
                    continue;
                }
                for (DynamicObject field : rule.getDynamicObjectCollection("fields")) {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (DynamicObject other : Conversion.links(link.getString("sourceentity"), new Object[]{link.get("sourceid")}, true)) {
                        DynamicObject target = Store.find(entityKey, other.get("targetid"));
                        if (target != null) {
                            sum = sum.add(target.getBigDecimal(field.getString("from")));
                        }
                    }
                    DynamicObject copy = Store.copy(source, false);
                    copy.set(field.getString("to"), sum);
                    Store.save(copy);
                }
            }
        }
    }
}
