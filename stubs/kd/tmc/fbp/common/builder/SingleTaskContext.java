/* Stand-in for the treasury base framework's formula task context. */
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext implements ISingleTaskContext {
    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        // the stand-in's formulas read their fields by name, not through the entity type
    }
}
