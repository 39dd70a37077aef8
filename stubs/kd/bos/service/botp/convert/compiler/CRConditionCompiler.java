/* Stand-in for the host platform's compiled rule condition: the source fields its rows and its expression read. */
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.CRCondition;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

public class CRConditionCompiler {
    private final CRCondition condition;

    public CRConditionCompiler(CRCondition condition) {
        this.condition = condition;
    }

    private static IGetValueMode reading(List<String> fields) {
        List<IVariableMode> vars = new ArrayList<>();
        fields.forEach(f -> vars.add(new SourceFieldVariable(f)));
        return () -> vars;
    }

    public IGetValueMode getGridFilterExecuter() {
        return reading(condition.rowFields());
    }

    public IGetValueMode getExpressionExecuter() {
        return reading(condition.expressionFields());
    }
}
