/* Stand-in for the host platform's response of an eventual-consistency branch. */
package kd.bos.kdtx.common.invoke;

public abstract class DtxResponse {
}
