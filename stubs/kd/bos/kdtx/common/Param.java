/* Stand-in for the host platform's parameter of an eventual-consistency branch: handed on as JSON. */
package kd.bos.kdtx.common;

import java.io.Serializable;

public interface Param extends Serializable {
}
