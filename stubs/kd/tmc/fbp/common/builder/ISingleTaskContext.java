/* Stand-in for the treasury base framework's formula task context: the source entity type. */
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext {
    void setSrcEntityType(MainEntityType srcEntityType);
}
