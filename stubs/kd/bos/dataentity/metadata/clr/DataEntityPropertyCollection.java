/*
 * Stand-in for the host platform's properties of an entity type. The stand-in has no entity
 * metadata: a property asked for by name is there, its display name being its name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        return new IDataEntityProperty() {
            public String getName() {
                return name;
            }

            public LocaleString getDisplayName() {
                return new LocaleString(name);
            }
        };
    }
}
