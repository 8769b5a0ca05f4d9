/*
 * Layers writes over a parent map and leaves the parent untouched until commit copies them back,
 * so a trial can be discarded by dropping the branch. Reads fall through the changes to the
 * parent. When memoization is on, parent reads, including misses, are cached, which is only
 * correct while the parent does not change. snapshot and copyInto flatten a chain of branches into
 * one plain map, reading a VmJournalMap through its backing map.
 */
package com.jalbeno.addon.vm;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Copy-on-write delta over a parent map. Entries are only added or replaced,
 * never removed; unchanged entries are read from the parent. {@link #commit()}
 * writes the changes back into the parent.
 */
final class VmBranchMap<K, V> extends AbstractMap<K, V> {
    /**
     * The sentinels let the memo tell a cached miss or a cached null value apart from a key not
     * yet looked up.
     */
    private static final Object ABSENT = new Object();
    private static final Object PRESENT_NULL = new Object();
    private final Map<K, V> parent;
    /**
     * The first changed entry lives in these fields, so a branch with one write needs no map. A
     * null firstValue means the slot is empty, which is why null values are rejected.
     */
    private K firstKey;
    private V firstValue;
    private Map<K, V> changes;
    /** Memoized parent reads, used while memoReads is set. */
    private Object readKey;
    private Object readValue;
    /**
     * Holds memoized reads beyond the single slot, capped at 4095 entries; once it is full,
     * further keys go to the parent on every read.
     */
    private Map<Object, Object> inherited;
    private boolean memoReads;
    /**
     * Counts writes to keys that had no value before, so size can add it to the parent's size
     * without merging.
     */
    private int added;

    VmBranchMap(Map<K, V> parent) { this.parent = parent; }
    VmBranchMap(Map<K, V> parent, boolean suspendedParent) {
        this(parent);
        memoReads = suspendedParent;
    }

    @Override public V get(Object key) {
        // A non-null firstValue marks the inline slot as in use.
        if (firstValue != null && Objects.equals(firstKey, key)) return firstValue;
        var changed = changes == null ? null : changes.get(key);
        if (changed != null) return changed;
        if (!memoReads) return parent.get(key);
        var cached = readValue != null && Objects.equals(readKey, key)
                ? readValue
                : inherited == null ? null : inherited.get(key);
        if (cached != null)
            return cached == ABSENT || cached == PRESENT_NULL ? null : (V) cached;
        var value = parent.get(key);
        // A null from the parent is stored as PRESENT_NULL or ABSENT after a containsKey check, so
        // later containsKey calls can answer from the memo.
        var stored = value != null ? value : parent.containsKey(key) ? PRESENT_NULL : ABSENT;
        if (readValue == null) { readKey = key; readValue = stored; }
        else {
            if (inherited == null) inherited = new HashMap<>();
            if (inherited.size() < 4095) inherited.put(key, stored);
        }
        return value;
    }
    @Override public boolean containsKey(Object key) {
        if (firstValue != null && Objects.equals(firstKey, key)
                || changes != null && changes.containsKey(key)) return true;
        if (memoReads) {
            // get has just filled the memo, so the cached sentinel read next decides a null result
            // without another parent call, unless the memo was full.
            if (get(key) != null) return true;
            var cached = readValue != null && Objects.equals(readKey, key)
                    ? readValue
                    : inherited == null ? null : inherited.get(key);
            if (cached != null) return cached != ABSENT;
        }
        return parent.containsKey(key);
    }
    /**
     * Exact only if every write passed the key's real previous value.
     */
    @Override public int size() { return parent.size() + added; }
    @Override public V put(K key, V value) {
        Objects.requireNonNull(value);
        return putWithPrevious(key, value, get(key));
    }

    /**
     * Write after the caller has already read the previous value of the key.
     * The first changed entry is stored inline; later ones go into a map.
     */
    V putWithPrevious(K key, V value, V previous) {
        Objects.requireNonNull(value);
        // previous must be the key's current logical value; passing null for an existing key makes
        // size overcount.
        if (previous == null) added++;
        // Rewrites of the first key stay inline, and a key placed in changes stays there, because
        // the inline slot is taken only by the first write.
        if (firstValue == null || Objects.equals(firstKey, key)) {
            firstKey = key; firstValue = value;
        }
        else {
            if (changes == null) changes = new LinkedHashMap<>();
            changes.put(key, value);
        }
        return previous;
    }
    @Override public V remove(Object key) {
        throw new UnsupportedOperationException("Trial entries are not removed");
    }
    @Override public void clear() { throw new UnsupportedOperationException("Discard the trial instead"); }
    @Override public Set<Entry<K, V>> entrySet() {
        // Iteration works on a freshly flattened copy, so each call costs a full merge and never
        // reflects writes made during iteration.
        return Collections.unmodifiableMap(snapshot(this)).entrySet();
    }

    static <K, V> Map<K, V> snapshot(Map<K, V> source) {
        var result = new LinkedHashMap<K, V>();
        copyInto(source, result);
        return result;
    }

    /**
     * Copies the logical view into the target: the innermost base map first,
     * then the changes of each branch layer from outermost to innermost.
     */
    static <K, V> void copyInto(Map<K, V> source, Map<K, V> target) {
        var layers = new ArrayDeque<VmBranchMap<K, V>>();
        var base = source;
        while (true)
            if (base instanceof VmJournalMap<K, V> journal) base = journal.backing();
            else if (base instanceof VmBranchMap<K, V> branch) {
                // Walking from source toward the base, addFirst leaves the layer nearest the base
                // at the head, so newer layers' changes overwrite older ones.
                layers.addFirst(branch);
                base = branch.parent;
            }
            else break;
        target.putAll(base);
        for (var layer : layers) layer.copyChanges(target);
    }

    private void copyChanges(Map<K, V> target) {
        if (firstValue != null) target.put(firstKey, firstValue);
        if (changes != null) changes.forEach(target::put);
    }

    /**
     * Counts distinct changed keys, not new additions.
     */
    long changedEntries() { return (firstValue == null ? 0 : 1) + (changes == null ? 0 : changes.size()); }

    boolean anyChanged(BiPredicate<K, V> predicate) {
        if (firstValue != null && predicate.test(firstKey, firstValue)) return true;
        if (changes != null) for (var entry : changes.entrySet())
            if (predicate.test(entry.getKey(), entry.getValue())) return true;
        return false;
    }

    void commit() {
        // Memoized reads are dropped before the parent is written, since they would no longer
        // match it.
        memoReads = false;
        readValue = null;
        readKey = null;
        inherited = null;
        copyChanges(parent);
    }
}
