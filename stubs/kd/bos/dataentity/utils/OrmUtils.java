/* Stand-in for the host platform's object helpers: a deep copy of a data object. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class OrmUtils {
    public static Object clone(DynamicObject obj, DynamicObjectType type, boolean clearPrimaryKey, boolean onlyDbProperty) {
        return Store.copy(obj, false);
    }
}
