/* Stand-in for the host platform's conversion rule compiler: compiles the rule's run condition. */
package kd.bos.service.botp.convert.compiler;

import kd.bos.service.botp.convert.SingleRuleContext;

public class ConvertRuleCompiler {
    private final SingleRuleContext ruleContext;
    private CRConditionCompiler ruleCondCompiler;

    public ConvertRuleCompiler(SingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    public CRConditionCompiler compileRunCondition() {
        ruleCondCompiler = new CRConditionCompiler(ruleContext.getRule().getRunCondition());
        return ruleCondCompiler;
    }

    public CRConditionCompiler getRuleCondCompiler() {
        return ruleCondCompiler == null ? compileRunCondition() : ruleCondCompiler;
    }
}
