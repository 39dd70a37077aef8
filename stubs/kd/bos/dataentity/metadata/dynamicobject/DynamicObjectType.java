/*
 * Stand-in for the host platform's dynamic object type: an entity name and the properties
 * registered on it (a type built at run time, or the selected fields of a query). The stand-in has
 * no other metadata: a property asked for by name that is not registered is there all the same,
 * its display name being its name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.computeIfAbsent(propertyName, DynamicProperty::new);
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }
}
