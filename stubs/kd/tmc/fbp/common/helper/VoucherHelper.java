/*
 * Stand-in for the treasury base framework's voucher white list: the bills whose operation may
 * generate vouchers are recorded in the store's ai_voucherwhitelist rows.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;

public class VoucherHelper {
    public static void voucherWhiteListOpe(String entityName, String operation, List<Long> billIds,
                                           Map<Long, Long> billAndMainOrgId, boolean add) {
        for (Long billId : billIds) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("ai_voucherwhitelist"));
            row.set("entity", entityName);
            row.set("operation", operation);
            row.set("billid", billId);
            row.set("org", billAndMainOrgId.get(billId));
            row.set("add", add);
            Store.save(row);
        }
    }
}
