/* Stand-in for the host platform's main entity type: an entity name whose primary key is id. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** Every entity's primary key is its id. */
    public DynamicProperty getPrimaryKey() {
        return new DynamicProperty("id");
    }
}
