/* Stand-in for the host platform's context of one conversion rule: the rule. */
package kd.bos.service.botp.convert;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;

public class SingleRuleContext {
    private ConvertRuleElement rule;

    public void setContext(ConvertContext context) {
        // the stand-in compiles a rule's condition alone
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public void setRule(ConvertRuleElement rule) {
        this.rule = rule;
    }

    public void setRuleCompiler(ConvertRuleCompiler ruleCompiler) {
        // the compiler is handed this context when it is made
    }
}
