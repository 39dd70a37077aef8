/* Stand-in for the host platform's conversion context: the source entity type. */
package kd.bos.service.botp.convert;

import kd.bos.entity.MainEntityType;

public class ConvertContext {
    private MainEntityType sourceMainType;

    public MainEntityType getSourceMainType() {
        return sourceMainType;
    }

    public void setSourceMainType(MainEntityType sourceMainType) {
        this.sourceMainType = sourceMainType;
    }
}
