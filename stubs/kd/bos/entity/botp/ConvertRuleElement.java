/* Stand-in for the host platform's conversion rule as compiled: its run condition. */
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private CRCondition runCondition;

    public CRCondition getRunCondition() {
        return runCondition;
    }

    public void setRunCondition(CRCondition runCondition) {
        this.runCondition = runCondition;
    }
}
