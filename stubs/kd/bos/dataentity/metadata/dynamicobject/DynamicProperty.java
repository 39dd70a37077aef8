/* Stand-in for the host platform's property of a dynamic type: reads and writes its value on a data object. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValueFast(DynamicObject obj, Object value) {
        obj.set(name, value);
    }
}
