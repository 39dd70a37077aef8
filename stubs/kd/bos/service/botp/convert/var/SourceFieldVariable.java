/* Stand-in for the host platform's variable that reads a source field, by its full name. */
package kd.bos.service.botp.convert.var;

public class SourceFieldVariable implements IVariableMode {
    private final String fullPropName;

    public SourceFieldVariable(String fullPropName) {
        this.fullPropName = fullPropName;
    }

    public String getFullPropName() {
        return fullPropName;
    }
}
