/*
 * Stand-in for the host platform's condition of a conversion rule, read from its JSON:
 * {"filterCondition": {"filterRow": [{"fieldName", "compareType", "value", "logic"}]},
 *  "expression": "an optional formula"}. Its full formula is one plain form that the stand-in's
 * formula handle evaluates (a JEXL expression): each row as `field op value` joined by && / ||,
 * "and" the expression; a field is written by its full name (entrys.subacct.id).
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterRow;

public class CRCondition {
    private static final Pattern NAME = Pattern.compile("(?<!['\"\\w.])([A-Za-z_][\\w]*(?:\\.[A-Za-z_][\\w]*)*)(?!\\s*\\()");
    private static final Set<String> WORDS = Set.of("true", "false", "null", "and", "or", "not", "empty", "size");
    private FilterCondition filterCondition = new FilterCondition();
    private String expression;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String buildFullFormula(MainEntityType sourceType) {
        StringBuilder formula = new StringBuilder();
        for (FilterRow row : filterCondition.getFilterRow()) {
            if (formula.length() > 0) {
                formula.append("or".equalsIgnoreCase(row.getLogic()) ? " || " : " && ");
            }
            formula.append('(').append(row.getFieldName()).append(' ').append(operator(row.getCompareType())).append(' ')
                    .append("in".equalsIgnoreCase(row.getCompareType()) ? list(row.getValue()) : literal(row.getValue())).append(')');
        }
        if (expression != null && !expression.isBlank()) {
            formula = formula.length() == 0 ? new StringBuilder(expression)
                    : new StringBuilder("(").append(formula).append(") && (").append(expression).append(')');
        }
        return formula.toString();
    }

    /** The source fields the rows filter on. */
    public List<String> rowFields() {
        List<String> fields = new ArrayList<>();
        filterCondition.getFilterRow().forEach(r -> fields.add(r.getFieldName()));
        return fields;
    }

    /** The source fields the expression reads. */
    public List<String> expressionFields() {
        Set<String> fields = new LinkedHashSet<>();
        if (expression != null) {
            Matcher m = NAME.matcher(expression.replaceAll("'[^']*'|\"[^\"]*\"", "''"));
            while (m.find()) {
                if (!WORDS.contains(m.group(1))) {
                    fields.add(m.group(1));
                }
            }
        }
        return new ArrayList<>(fields);
    }

    private static String operator(String compareType) {
        switch (compareType.trim()) {
            case "=":
                return "==";
            case "<>":
                return "!=";
            case "in":
                return "=~";
            default:
                return compareType.trim();
        }
    }

    private static String literal(String value) {
        return value != null && value.matches("-?\\d+(\\.\\d+)?") ? value : "'" + String.valueOf(value).replace("'", "\\'") + "'";
    }

    private static String list(String values) {
        StringBuilder list = new StringBuilder("[");
        for (String v : values.split("\\s*,\\s*")) {
            list.append(list.length() > 1 ? ", " : "").append(literal(v));
        }
        return list.append(']').toString();
    }
}
