/* Stand-in for the host platform's simple property of a dynamic type: a name (values are not typed here). */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name);
    }
}
