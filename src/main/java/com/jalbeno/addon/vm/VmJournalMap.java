/*
 * Wraps a backing map so that open snapshots can see it as it was when they were taken. Every
 * write goes through putWithPrevious. It records the key's old value (null meaning absent) into
 * each open snapshot that has not yet seen that key, then writes to the backing map or, when that
 * is a VmBranchMap, passes the old value along. Keys are never removed. A snapshot reads its
 * recorded value first and falls back to the live map for untouched keys, and it keeps recording
 * until closed.
 */
package com.jalbeno.addon.vm;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

final class VmJournalMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> values;
    private final List<Snapshot<K, V>> snapshots = new ArrayList<>();

    VmJournalMap() { this(new LinkedHashMap<>()); }

    VmJournalMap(Map<K, V> values) { this.values = values; }

    Map<K, V> backing() { return values; }

    @Override public V get(Object key) { return values.get(key); }
    @Override public boolean containsKey(Object key) { return values.containsKey(key); }
    @Override public int size() { return values.size(); }
    /**
     * Null values are refused, which lets null stand for an absent key in snapshots.
     */
    @Override public V put(K key, V value) {
        Objects.requireNonNull(value);
        return putWithPrevious(key, value, values.get(key));
    }

    @Override public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
        Objects.requireNonNull(remappingFunction);
        Objects.requireNonNull(value);
        var old = values.get(key);
        var merged = old == null ? value : remappingFunction.apply(old, value);
        // A null merge result goes to remove(), which throws UnsupportedOperationException.
        if (merged == null) return remove(key);
        putWithPrevious(key, merged, old);
        return merged;
    }

    private V putWithPrevious(K key, V value, V old) {
        // Writing an equal value changes nothing and records nothing in snapshots.
        if (Objects.equals(old, value)) return old;
        // Each open snapshot records the value a key had before its first change.
        for (var snapshot : snapshots) if (!snapshot.original.containsKey(key)) snapshot.original.put(key, old);
        return values instanceof VmBranchMap<K, V> branch ? branch.putWithPrevious(key, value, old) : values.put(key, value);
    }

    @Override public Set<Entry<K, V>> entrySet() { return Collections.unmodifiableMap(values).entrySet(); }
    @Override public V remove(Object key) { throw new UnsupportedOperationException("Ledger keys are not removed"); }
    @Override public void clear() { throw new UnsupportedOperationException("Discard the ledger instead"); }

    Snapshot<K, V> snapshot() {
        var snapshot = new Snapshot<>(this);
        snapshots.add(snapshot);
        return snapshot;
    }

    /**
     * Both require the backing map to be a VmBranchMap; otherwise the cast throws
     * ClassCastException.
     */
    long changedEntries() { return ((VmBranchMap<K, V>) values).changedEntries(); }

    void commit() { ((VmBranchMap<K, V>) values).commit(); }

    static final class Snapshot<K, V> extends AbstractMap<K, V> implements AutoCloseable {
        private final VmJournalMap<K, V> owner;
        private final Map<K, V> original = new LinkedHashMap<>();
        /**
         * Read cache, created on first read; ABSENT marks a key known to be missing, since a null
         * from the cache means not yet read.
         */
        private Map<Object, Object> reads;
        private static final Object ABSENT = new Object();
        /**
         * Size of the owner at the moment the snapshot was taken.
         */
        private final int size;
        private boolean closed;

        Snapshot(VmJournalMap<K, V> owner) { this.owner = owner; this.size = owner.size(); }

        private void checkOpen() {
            if (closed) throw new IllegalStateException("Replay checkpoint is closed");
        }

        @Override public V get(Object key) {
            checkOpen();
            Object cached = null;
            if (reads != null) cached = reads.get(key);
            // Cached reads stay correct: a key read from the live map before its first change is
            // later recorded in original with that same value.
            if (cached != null) return cached == ABSENT ? null : (V) cached;
            V value = original.get(key);
            if (value == null && !original.containsKey(key)) value = owner.get(key);
            if (reads == null) reads = new HashMap<>();
            // The read cache is bounded; further reads fall through uncached.
            if (reads.size() < 4096) reads.put(key, value == null ? ABSENT : value);
            return value;
        }

        /**
         * Equivalent to presence because stored values are never null.
         */
        @Override public boolean containsKey(Object key) { return get(key) != null; }

        @Override public int size() { checkOpen(); return size; }

        Set<K> changedKeys() {
            checkOpen();
            return Collections.unmodifiableSet(original.keySet());
        }

        @Override public Set<Entry<K, V>> entrySet() {
            checkOpen();
            // Starts from the current contents and rolls back every changed key; a null original
            // means the key did not exist when the snapshot was taken.
            Map<K, V> result = VmBranchMap.snapshot(owner);
            original.forEach((key, value) -> {
                if (value == null) result.remove(key);
                else result.put(key, value);
            });
            return Collections.unmodifiableMap(result).entrySet();
        }

        @Override public void close() {
            // Closing twice does nothing; after close, reads throw IllegalStateException.
            if (closed) return;
            // Removed by identity, since AbstractMap.equals compares contents and
            // List.remove(Object) could drop a different snapshot with equal entries.
            for (int i = 0; i < owner.snapshots.size(); i++) {
                if (owner.snapshots.get(i) == this) {
                    owner.snapshots.remove(i);
                    break;
                }
            }
            closed = true;
            original.clear();
            reads = null;
        }
    }
}
