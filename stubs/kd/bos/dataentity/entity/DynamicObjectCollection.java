/* Stand-in for the host platform's collection of data objects: entry rows, query rows, multi-value references. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Collection<DynamicObject> rows) {
        super(rows);
    }

    /** A new empty row of the collection, added to it as the host does. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("entry"));
        add(row);
        return row;
    }
}
