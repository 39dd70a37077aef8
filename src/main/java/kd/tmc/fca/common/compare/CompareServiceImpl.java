/*
 * Walks the target tree in ascending key order and pairs each target with the first source under
 * the same key and field. Each failing pair is recorded in a new result tree under that key. A
 * target with no such source is skipped and never yields a failure.
 */
package kd.tmc.fca.common.compare;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.tmc.fca.common.enums.SymbolEnum;

/**
 * 功能描述：每个目标数据与同键同字段的源数据比较；没有对应源数据的目标数据不比较。
 */
public class CompareServiceImpl implements CompareService {

    private final BPlusTree<Long, CompareData> sourceTree;
    private final BPlusTree<Long, CompareData> targetTree;

    public CompareServiceImpl(BPlusTree<Long, CompareData> sourceTree, BPlusTree<Long, CompareData> targetTree) {
        this.sourceTree = sourceTree;
        this.targetTree = targetTree;
    }

    @Override
    public BPlusTree<Long, CompareResult> invoke() {
        BPlusTree<Long, CompareResult> resultTree = new BPlusTree<>();
        targetTree.forEach((key, targets) -> {
            List<CompareData> sources = sourceTree.search(key);
            for (CompareData target : targets) {
                // When several sources share the field, only the first in insertion order is
                // compared.
                CompareData source = sources.stream()
                        .filter(s -> Objects.equals(s.getFieldKey(), target.getFieldKey()))
                        .findFirst().orElse(null);
                if (source == null) {
                    continue;
                }
                // With checkSource, the source must equal the target's fixed value and the
                // target's display name is reported. Otherwise the target must satisfy its symbol
                // against the source, and the source's display name is reported.
                if (target.isCheckSource()) {
                    if (!isEqual(source.getValue(), target.getValue())) {
                        resultTree.insert(key, new CompareResult(target.getId(), target.getFieldKey(),
                                target.getSymbolEnum(), target.getDisplayName(), true));
                    }
                } else if (!holds(target.getValue(), target.getSymbolEnum(), source.getValue())) {
                    resultTree.insert(key, new CompareResult(target.getId(), target.getFieldKey(),
                            target.getSymbolEnum(), source.getDisplayName(), false));
                }
            }
        });
        return resultTree;
    }

    private static boolean holds(Object targetValue, SymbolEnum symbol, Object sourceValue) {
        if (symbol == SymbolEnum.LESS_EQUALS) {
            // Numeric check that target ≤ source, with null read as zero: a target of 100 against
            // a source of 80 fails.
            return toDecimal(targetValue).compareTo(toDecimal(sourceValue)) <= 0;
        }
        return isEqual(targetValue, sourceValue);
    }

    private static boolean isEqual(Object a, Object b) {
        // BigDecimals compare by value, so 1.0 equals 1.00; other types use equals, so Long 1 and
        // Integer 1 differ.
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static BigDecimal toDecimal(Object value) {
        // Parses the string form, so a non-numeric value throws NumberFormatException.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
