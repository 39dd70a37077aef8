/* Stand-in for the host platform's compiled value getter: the variables it reads. */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.List;

import kd.bos.service.botp.convert.var.IVariableMode;

public interface IGetValueMode {
    List<IVariableMode> getVars();
}
