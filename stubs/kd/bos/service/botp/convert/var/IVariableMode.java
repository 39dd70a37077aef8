/* Stand-in for the host platform's variable of a compiled condition. */
package kd.bos.service.botp.convert.var;

public interface IVariableMode {
}
