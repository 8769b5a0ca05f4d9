/*
 * Derives, while a run reads stock, inclusive ranges of initial amounts under which each read,
 * shifted by the change the run has made so far, gives the same outcome, and records the ordered
 * fuzzy members of each queried domain. A Builder starts from the initial snapshot with the root
 * forced to zero and narrows per-key ranges through exact, positive and read. Any conflict,
 * negative amount or size limit makes it unsupported, after which finish returns null instead of a
 * guard. The guard then tests a fresh stock map: ranges first, then negative amounts, then domain
 * membership and order.
 */
package com.jalbeno.addon.vm;

import appeng.api.config.FuzzyMode;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Checks a stock snapshot against recorded amount ranges and the ordered members of fuzzy domains. */
public final class VmStockGuard {
    /**
     * The root counts as zero on both sides: the builder forces its initial amount to zero and
     * rejection ignores its current amount.
     */
    private final AEKey root;
    /**
     * Each query maps to the members findFuzzy listed for it, in that order; an empty list records
     * that no member was present.
     */
    private final Map<AEKey, List<AEKey>> domains;
    private final Map<AEKey, Range> ranges;
    /**
     * Compared by reference, so only stock keys whose primary key is the identical object of some
     * query's primary key reach the domain check.
     */
    private final Set<Object> primaryKeys;

    /** Kind of the violated constraint and the key it concerns. */
    public record Rejection(String kind, AEKey key) {}

    private VmStockGuard(AEKey root, Map<AEKey, List<AEKey>> domains, Map<AEKey, Range> ranges) {
        this.root = root;
        this.domains = Map.copyOf(domains);
        this.ranges = Map.copyOf(ranges);
        this.primaryKeys = Collections.newSetFromMap(new IdentityHashMap<>());
        domains.keySet().forEach(key -> primaryKeys.add(key.getPrimaryKey()));
    }

    public boolean accepts(Map<AEKey, BigInteger> current) {
        return rejection(current) == null;
    }

    /** Returns the first violated constraint, or null when the stock satisfies all of them. */
    public Rejection rejection(Map<AEKey, BigInteger> current) {
        // Builder ranges never have a minimum below zero, so a negative amount on a ranged key is
        // reported as "range" before the negative scan sees it.
        for (var range : ranges.entrySet()) {
            // A missing key counts as zero, so absence passes whenever the range allows zero.
            BigInteger value = range.getKey().equals(root) ? BigInteger.ZERO : current.getOrDefault(range.getKey(), BigInteger.ZERO);
            var bounds = range.getValue();
            if (value.compareTo(bounds.minimum()) < 0
                    || (bounds.maximum() != null && value.compareTo(bounds.maximum()) > 0)) return new Rejection("range", range.getKey());
        }
        var observed = new KeyCounter();
        // Map.copyOf throws on a null key or value.
        for (var entry : Map.copyOf(current).entrySet()) {
            if (entry.getValue().signum() < 0) return new Rejection("negative", entry.getKey());
            // Only presence and order matter for domains, so each present member is counted once;
            // zero amounts and the root count as absent.
            if (!entry.getKey().equals(root) && entry.getValue().signum() != 0
                    && primaryKeys.contains(entry.getKey().getPrimaryKey())) observed.add(entry.getKey(), 1);
        }
        for (var domain : domains.entrySet()) {
            var members = observed.findFuzzy(domain.getKey(), FuzzyMode.IGNORE_ALL);
            int index = 0;
            for (var listed : members) {
                // Example with recorded [A, B]: current [A, C] fails at C; [A, B, C] fails because
                // index already equals the size; [A] leaves index 1 and falls to domain_removed.
                if (index == domain.getValue().size() || !domain.getValue().get(index++).equals(listed.getKey())) {
                    return new Rejection("domain_order", domain.getKey());
                }
            }
            if (index != domain.getValue().size()) return new Rejection("domain_removed", domain.getKey());
        }
        return null;
    }

    /** Inclusive bounds on a key's amount; a null maximum is unbounded. */
    private record Range(BigInteger minimum, BigInteger maximum) {
    }

    /**
     * Once supported turns false it never turns back, and every recording call becomes a no-op.
     */
    static final class Builder {
        private static final int DOMAIN_LIMIT = 8192;
        private static final int DOMAIN_MEMBER_LIMIT = 16384;
        /**
         * Caps distinct ranged keys; keys already present may still be narrowed at the cap.
         */
        private static final int RANGE_LIMIT = 8192;

        private final Map<AEKey, BigInteger> initial;
        private final AEKey root;
        private final Map<AEKey, List<AEKey>> domains = new HashMap<>();
        /**
         * Total over all domains; unsupported does not reset it.
         */
        private int domainMembers;
        private final Map<AEKey, Range> ranges = new HashMap<>();
        private boolean supported;

        Builder(Map<AEKey, BigInteger> initial, AEKey root, boolean rulesSupported) {
            this.initial = new LinkedHashMap<>(Map.copyOf(initial));
            // Written before the negative scan, so a negative root amount does not disable the
            // builder.
            this.initial.put(root, BigInteger.ZERO);
            this.root = root;
            this.supported = rulesSupported;
            this.initial.forEach((key, value) -> {
                if (value.signum() < 0) supported = false;
            });
        }

        void unsupported() {
            supported = false;
            ranges.clear();
            domains.clear();
        }

        boolean supported() {
            return supported;
        }

        void domain(AEKey query, KeyCounter stock) {
            // The first member list for a query is kept, even if later stock differs.
            if (!supported || domains.containsKey(query)) return;
            // DOMAIN_LIMIT caps distinct queries, while DOMAIN_MEMBER_LIMIT caps members summed
            // over all domains.
            if (domains.size() >= DOMAIN_LIMIT) {
                unsupported();
                return;
            }
            var members = new ArrayList<AEKey>();
            for (var entry : stock.findFuzzy(query, FuzzyMode.IGNORE_ALL)) {
                // Counted before adding, so the 16385th member overall disables the builder even
                // partway through a domain.
                if (++domainMembers > DOMAIN_MEMBER_LIMIT) {
                    unsupported();
                    return;
                }
                members.add(entry.getKey());
            }
            // An empty list is stored too, so the guard later rejects the domain once any member
            // appears.
            domains.put(query, List.copyOf(members));
        }

        void exact(AEKey key) {
            // A pinned key is left as is; otherwise the range is intersected with the single
            // initial amount, missing ones taken as zero.
            if (!supported || fixed(key)) return;
            var amount = initial.getOrDefault(key, BigInteger.ZERO);
            constrain(key, amount, amount);
        }

        void positive(AEKey key, BigInteger before) {
            // With required 1 this is a presence test: before 0 records absence, before of at
            // least 1 records presence.
            read(key, before, BigInteger.ONE, before.signum() <= 0);
        }

        /**
         * With x the initial amount to constrain and delta what the run changed before this read,
         * the replayed read sees x + delta.
         */
        void read(AEKey key, BigInteger before, BigInteger required, boolean absent) {
            if (!supported) return;
            if (before.signum() < 0) {
                unsupported();
                return;
            }
            if (fixed(key)) return;
            var original = initial.getOrDefault(key, BigInteger.ZERO);
            var delta = before.subtract(original);
            // Absence keeps x + delta within [0, required - 1]. Example: original 5, before 3,
            // required 4 gives delta -2 and range [2, 5], so replay sees 0 to 3.
            if (absent) constrain(key, delta.negate(), required.subtract(BigInteger.ONE).subtract(delta));
            else if (before.compareTo(required) >= 0) constrain(key, required.subtract(delta), null);
            else constrain(key, original, original);
        }

        private boolean fixed(AEKey key) {
            var range = ranges.get(key);
            return range != null && range.minimum().equals(range.maximum());
        }

        private void constrain(AEKey key, BigInteger minimum, BigInteger maximum) {
            if (!supported) return;
            if (ranges.size() >= RANGE_LIMIT && !ranges.containsKey(key)) {
                unsupported();
                return;
            }
            // Accepted amounts are never negative, so lower bounds below zero add nothing.
            minimum = minimum.max(BigInteger.ZERO);
            var existing = ranges.get(key);
            if (existing != null) {
                minimum = minimum.max(existing.minimum());
                // Intersection takes the larger minimum and smaller maximum, a null maximum
                // yielding to the other. Example: existing [2, 5] with new [3, unbounded] gives
                // [3, 5].
                if (existing.maximum() != null) maximum = maximum == null ? existing.maximum() : maximum.min(existing.maximum());
            }
            // An empty intersection cannot be met by any stock, so the builder gives up.
            if (maximum != null && minimum.compareTo(maximum) > 0) {
                unsupported();
                return;
            }
            if (existing == null || !minimum.equals(existing.minimum()) || !Objects.equals(maximum, existing.maximum())) {
                ranges.put(key, new Range(minimum, maximum));
            }
        }

        VmStockGuard finish() {
            return supported ? new VmStockGuard(root, domains, ranges) : null;
        }
    }
}
