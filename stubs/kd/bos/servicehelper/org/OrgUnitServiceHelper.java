/*
 * Stand-in for the host platform's organization service: the superiors of an organization from the
 * org tree in the store (bos_org rows, each naming its "parent"), the top one first.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class OrgUnitServiceHelper {
    public static List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
        List<Long> superiors = new ArrayList<>();
        DynamicObject org = Store.find("bos_org", orgId);
        while (org != null && org.get("parent") != null && superiors.size() < 100) {
            long parentId = Values.toLong(org.get("parent"));
            superiors.add(0, parentId);
            org = Store.find("bos_org", parentId);
        }
        return superiors;
    }
}
