/*
 * Maps each key to the list of its values inside a TreeMap, so forEach visits the keys in
 * ascending compareTo order.
 */
package kd.tmc.fca.common.compare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * 功能描述：有序多值索引。insert 保留同一键的全部值（按插入顺序），search 返回该键的全部值，键不存在时返回空列表。
 */
public class BPlusTree<K extends Comparable<K>, V> {

    private final TreeMap<K, List<V>> nodes = new TreeMap<>();

    public void insert(K key, V value) {
        // A null key throws NullPointerException, as TreeMap does under natural ordering.
        nodes.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public List<V> search(K key) {
        List<V> values = key == null ? null : nodes.get(key);
        // The returned list is a read-only view of the stored list, so later inserts for the same
        // key show up in it.
        return values == null ? Collections.emptyList() : Collections.unmodifiableList(values);
    }

    /**
     * 按键的顺序遍历每个键及其全部值
     */
    public void forEach(BiConsumer<K, List<V>> action) {
        for (Map.Entry<K, List<V>> node : nodes.entrySet()) {
            action.accept(node.getKey(), node.getValue());
        }
    }
}
