/* Stand-in for the host platform's conversion context: the source entity type (not read by the stand-in). */
package kd.bos.service.botp.convert;

import kd.bos.entity.MainEntityType;

public class ConvertContext {
    public void setSourceMainType(MainEntityType sourceMainType) {
        // the stand-in's conditions read their fields by name, not through the entity type
    }
}
