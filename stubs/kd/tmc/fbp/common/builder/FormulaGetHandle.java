/*
 * Stand-in for the treasury base framework's formula evaluation: the formula (the plain form that
 * CRCondition.buildFullFormula writes) is evaluated by JEXL on a row, each field being read through
 * the property given for it, by its key and by its full name.
 */
package kd.tmc.fbp.common.builder;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Values;

public class FormulaGetHandle<T> {
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).create();
    private final String formula;
    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defaultValue) {
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, Object other) {
        MapContext context = new MapContext();
        for (Map.Entry<String, DynamicProperty> field : fldProperties.entrySet()) {
            if (field.getValue() != null) {
                Object value = Values.plain(field.getValue().getValue(row));
                context.set(field.getKey(), value);
                context.set(field.getValue().getName(), value);
            }
        }
        Object value = JEXL.createExpression(formula).evaluate(context);
        return value == null ? defaultValue : (T) value;
    }
}
