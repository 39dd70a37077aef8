/* Stand-in for the host platform's data reader: references of stored rows resolve when read, so there is nothing to fill. */
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
