/* Stand-in for the host platform's business data service: whole bills (copies) from the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // This stub ignores selectProperties and returns full copies of the stored bills with
        // every field, whereas the platform's load fills only the properties named in the select
        // string.
        return Query.bills(entityName, filters).stream().map(b -> Store.copy(b, false)).toArray(DynamicObject[]::new);
    }

    /** The bills ordered by header fields ("number", "number desc, id"). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] bills = load(entityName, selectProperties, filters);
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> Values.compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        Arrays.sort(bills, order);
        return bills;
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject bill = Store.find(type.getName(), pk);
            if (bill != null) {
                bills.add(Store.copy(bill, false));
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject bill = Store.find(entityName, pk);
        return bill == null ? null : Store.copy(bill, false);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // The selected properties are ignored here as well, so the whole stored bill comes back;
        // the platform loads only the named fields.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] bills = load(entityName, selectProperties, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
