/*
 * Computes upper bounds on how many times a pattern can run, given stock lookups, by treating
 * patterns as a supply graph of keys. compile walks the catalog once to record each pattern's
 * needs and each key's producers, then compileBoundedness runs a fixed point that marks which
 * keys, families and patterns have a finite supply and orders needs by how early they were proved.
 * The limit methods then recurse from a pattern through its needs to supply or familySupply, and
 * from keys back to their producing patterns. These calls share a per-version Memo and a path set
 * that cuts cycles. compile must run first, and only compileBoundedness fills the bounded sets.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

final class VmSupplyUpperBound {

    /**
     * Groups keys that share a key type and primary key, so alternatives and returns are tracked
     * per family rather than per exact key.
     */
    private record Family(Object type, Object primary) {
        static Family of(AEKey key) {
            return new Family(key.getType(), key.getPrimaryKey());
        }
    }

    /**
     * One input requirement: a null key means any of the listed family templates may satisfy it,
     * with their supplies summed, and amount is the input multiplier times the smallest candidate
     * amount.
     */
    private record Need(AEKey key, List<AEKey> families, BigInteger amount) {}

    /**
     * Records that one run of the pattern yields this amount of the output key.
     */
    private record Source(IPatternDetails pattern, BigInteger output) {}

    /** Input requirements of each pattern, ordered by boundedness depth once compiled. */
    private final Map<IPatternDetails, List<Need>> constraints = new IdentityHashMap<>();
    /**
     * Output key to every compiled pattern producing it; a catalog key absent here has no
     * producers and, unless returned, is bounded on the first pass.
     */
    private final Map<AEKey, List<Source>> producers = new HashMap<>();
    /** Family to the distinct concrete keys that some compiled pattern outputs. */
    private final Map<Family, Set<AEKey>> familyOutputs = new HashMap<>();
    /**
     * Immutable copy of the catalog's keys; only these keys can ever become bounded.
     */
    private final Set<AEKey> catalogKeys;
    /** Families that some input may return; these never count as bounded. */
    private final Set<Family> returned = new HashSet<>();
    /**
     * Filled only by compileBoundedness; the supply walks return null for anything outside these
     * sets.
     */
    private final Set<AEKey> boundedKeys = new HashSet<>();
    private final Set<IPatternDetails> boundedPatterns = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Family> boundedFamilies = new HashSet<>();
    /** Memos of the most recently used versions, at most four. */
    private final Map<Object, Memo> versions = new LinkedHashMap<>(4, 0.75f, true);

    /**
     * A caller-held version whose memo lives on the object itself, so it is never evicted from
     * versions and goes away with the Version.
     */
    private static final class Version {
        final Object stamp = new Object();
        Memo memo;
    }

    /** Create a fresh version that carries its own memo. */
    static Object version() { return new Version(); }

    /** Identity stamp of a version; any other object is its own stamp. */
    static Object stamp(Object version) { return version instanceof Version local ? local.stamp : version; }

    /**
     * Version objects keep their own memo; any other object keys the access-ordered versions map,
     * which drops its least recently used entry before a fifth is added.
     */
    private Memo memo(Object version) {
        if (version instanceof Version local) {
            if (local.memo == null) local.memo = new Memo();
            return local.memo;
        }
        Memo result = versions.get(version);
        if (result == null) {
            if (versions.size() >= 4) versions.remove(versions.keySet().iterator().next());
            versions.put(version, result = new Memo());
        }
        return result;
    }

    /**
     * Uncapped caches store Optional.empty for an unbounded answer so a cached null differs from a
     * miss, while capped caches remember the cap each result was computed under.
     */
    private static final class Memo {
        final Map<AEKey, Optional<BigInteger>> supplies = new HashMap<>();
        final Map<IPatternDetails, Optional<BigInteger>> patterns = new IdentityHashMap<>();
        final Map<Family, Optional<BigInteger>> families = new HashMap<>();
        final Map<AEKey, Capped> cappedSupplies = new HashMap<>();
        final Map<IPatternDetails, Capped> cappedPatterns = new IdentityHashMap<>();
        final Map<Family, Capped> cappedFamilies = new HashMap<>();
    }

    /**
     * A capped result still answers a new request when it fell below its cap, since supply was
     * then the limit, or when the request is no larger than the cap; for example Capped(5, 10)
     * answers 20 with 5, while Capped(10, 10) answers 7 with 7 but cannot answer 20.
     */
    private record Capped(BigInteger value, BigInteger cap) {
        boolean covers(BigInteger requested) {
            return value.compareTo(cap) < 0 || requested.compareTo(cap) <= 0;
        }

        BigInteger at(BigInteger requested) {
            return value.min(requested);
        }
    }

    private VmSupplyUpperBound(Set<AEKey> catalogKeys) {
        this.catalogKeys = Set.copyOf(catalogKeys);
    }

    /** Builds the supply graph of the catalog; null when some input cannot be analyzed. */
    static VmSupplyUpperBound compile(Map<AEKey, List<IPatternDetails>> catalog, Runnable checkpoint) {
        VmSupplyUpperBound graph = new VmSupplyUpperBound(catalog.keySet());
        // Patterns are deduplicated by identity because one pattern may be listed under several
        // keys.
        Set<IPatternDetails> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (List<IPatternDetails> definitions : catalog.values()) {
            for (IPatternDetails pattern : definitions) {
                checkpoint.run();
                if (!seen.add(pattern)) continue;
                ArrayList<Need> needs = new ArrayList<>();
                for (IPatternDetails.IInput slot : pattern.getInputs()) {
                    // Only detached inputs can be analyzed.
                    if (!(slot instanceof PatternCompiler.DetachedInput input)) return null;
                    // Inputs that may return items add no need; their families are only marked
                    // returned, and an unknown or null family fails the whole compile.
                    if (input.mayReturnItems()) {
                        AEKey[] families = input.returnFamilyUpperBound();
                        if (families == null) return null;
                        for (AEKey key : families) {
                            if (key == null) return null;
                            // Returned families are excluded from boundedness.
                            graph.returned.add(Family.of(key));
                        }
                        continue;
                    }
                    AEKey key = input.exactKey();
                    // Emittable inputs and inputs whose crafted candidate is not prepared add no
                    // need.
                    if (input.emittable() || !input.isCandidatePrepared(input.craftedKey())) continue;
                    GenericStack[] possible = input.getPossibleInputs();
                    if (possible.length == 0) return null;
                    LinkedHashMap<Family, AEKey> alternatives = new LinkedHashMap<>();
                    // The smallest candidate amount is kept so the need never exceeds what any
                    // single alternative requires; alternatives keep the first key seen per
                    // family.
                    long minimum = Long.MAX_VALUE;
                    for (GenericStack candidate : possible) {
                        if (candidate.amount() <= 0) return null;
                        minimum = Math.min(minimum, candidate.amount());
                        alternatives.putIfAbsent(Family.of(candidate.what()), candidate.what());
                    }
                    // Only non-concrete inputs, or a single option that is the crafted key, become needs.
                    if (key != null && (!key.equals(input.craftedKey()) || possible.length != 1)) continue;
                    // For example a multiplier of 2 with candidates of 3 and 5 gives a need of 6
                    // per run.
                    BigInteger amount = PatternCompiler.inputMultiplier(input)
                        .multiply(BigInteger.valueOf(minimum));
                    if (amount.signum() <= 0) return null;
                    needs.add(new Need(key, List.copyOf(alternatives.values()), amount));
                }
                // A pattern with no needs still gets an empty list, which leaves it never bounded.
                graph.constraints.put(pattern, List.copyOf(needs));
                VmPatternOutputs.inspect(pattern).amounts().forEach((key, amount) ->
                    graph.producers.computeIfAbsent(key, ignored -> new ArrayList<>())
                        .add(new Source(pattern, amount)));
            }
        }
        // Family outputs are grouped only after every pattern is seen, so each family lists all of
        // its produced keys.
        for (AEKey key : graph.producers.keySet()) {
            graph.familyOutputs.computeIfAbsent(Family.of(key), ignored -> new HashSet<>()).add(key);
        }
        graph.compileBoundedness(checkpoint);
        return graph;
    }

    private void compileBoundedness(Runnable checkpoint) {
        HashSet<Family> allFamilies = new HashSet<>(familyOutputs.keySet());
        HashMap<AEKey, Integer> keyDepth = new HashMap<>();
        HashMap<Family, Integer> familyDepth = new HashMap<>();
        // Families named by needs take part even when no pattern outputs them.
        for (List<Need> needs : constraints.values()) {
            for (Need need : needs) for (AEKey family : need.families) allFamilies.add(Family.of(family));
        }
        // Each pass is one depth; a key, family or pattern records the pass that first bounds it,
        // and the loop ends after a pass changes nothing.
        int depth = 0;
        boolean changed;
        do {
            checkpoint.run();
            changed = false;
            // A key with no producers passes allMatch vacuously, so it is bounded on pass zero.
            for (AEKey key : catalogKeys) {
                // A key is bounded once all of its producers are; returned families never are.
                if (!boundedKeys.contains(key)
                    && !returned.contains(Family.of(key))
                    && producers.getOrDefault(key, List.of()).stream()
                        .allMatch(source -> boundedPatterns.contains(source.pattern))
                    && boundedKeys.add(key)) {
                    changed = true;
                    keyDepth.put(key, depth);
                }
            }
            // A family with no produced keys is bounded at once; otherwise it waits until every
            // key it outputs is bounded, so an output key outside the catalog keeps it unbounded.
            for (Family family : allFamilies) {
                if (returned.contains(family)) continue;
                if (boundedKeys.containsAll(familyOutputs.getOrDefault(family, Set.of()))
                    && boundedFamilies.add(family)) {
                    changed = true;
                    familyDepth.put(family, depth);
                }
            }
            // One finite need is enough to bound a pattern, since its runs can never exceed that
            // need's supply divided by its amount; the break stops at the first one.
            for (var entry : constraints.entrySet()) {
                if (boundedPatterns.contains(entry.getKey())) continue;
                for (Need need : entry.getValue()) {
                    boolean finite = need.key != null
                        ? boundedKeys.contains(need.key)
                        : need.families.stream().allMatch(family -> boundedFamilies.contains(Family.of(family)));
                    if (finite) {
                        changed |= boundedPatterns.add(entry.getKey());
                        break;
                    }
                }
            }
            depth++;
        } while (changed);
        // Needs are reordered by depth, a family need taking the deepest of its families and
        // unproved needs sorting last, so the limit walks meet the earliest-proved needs first and
        // can shrink their limit early.
        constraints.replaceAll((pattern, needs) -> needs.stream()
            .sorted(Comparator.comparingInt(need -> {
                if (need.key != null) return keyDepth.getOrDefault(need.key, Integer.MAX_VALUE);
                int maximum = 0;
                for (AEKey family : need.families) {
                    maximum = Math.max(maximum,
                        familyDepth.getOrDefault(Family.of(family), Integer.MAX_VALUE));
                }
                return maximum;
            }))
            .toList());
    }

    /**
     * Uncapped limit with no family stock, so every family need gets no supply and is skipped.
     */
    BigInteger limit(IPatternDetails pattern, Object version,
        Function<AEKey, BigInteger> stock, Runnable checkpoint) {
        return limit(pattern, version, stock, key -> null, checkpoint);
    }

    BigInteger limit(IPatternDetails pattern, Object version,
            Function<AEKey, BigInteger> stock,
            Function<AEKey, BigInteger> familyStock,
            Runnable checkpoint) {
        checkpoint.run();
        Memo memo = memo(version);
        // Results are cached per version for up to 4096 patterns; beyond that they are recomputed
        // on each call.
        Optional<BigInteger> saved = memo.patterns.get(pattern);
        if (saved != null) return saved.orElse(null);
        BigInteger result = patternLimit(pattern, stock, familyStock, memo, new HashSet<>(), checkpoint);
        if (memo.patterns.size() < 4096) memo.patterns.put(pattern, Optional.ofNullable(result));
        return result;
    }

    /**
     * Tightest bound over the needs that have a proved supply; null when the pattern is unbounded
     * or no need has one.
     */
    private BigInteger patternLimit(IPatternDetails pattern, Function<AEKey, BigInteger> stock,
            Function<AEKey, BigInteger> familyStock, Memo memo, Set<AEKey> path, Runnable checkpoint) {
        // An unbounded pattern returns null at once, which makes any supply depending on it null
        // as well.
        if (!boundedPatterns.contains(pattern)) return null;
        BigInteger limit = null;
        for (Need need : constraints.getOrDefault(pattern, List.of())) {
            checkpoint.run();
            BigInteger available;
            if (need.key == null) {
                available = BigInteger.ZERO;
                for (AEKey family : need.families) {
                    BigInteger next = familySupply(family, stock, familyStock, memo, path, checkpoint);
                    if (next == null) { available = null; break; }
                    available = available.add(next);
                }
            } else {
                available = supply(need.key, stock, familyStock, memo, path, checkpoint);
            }
            // Needs without a proved supply are skipped.
            if (available == null) continue;
            // Floor division counts whole runs: 10 available with a need of 3 gives 3, and a
            // second need of 2 with 4 available tightens the limit to 2.
            BigInteger next = available.divide(need.amount);
            limit = limit == null ? next : limit.min(next);
            // Zero runs cannot go lower, so the remaining needs are not visited.
            if (limit.signum() == 0) break;
        }
        return limit;
    }

    /** Like {@link #limit}, but every descendant recursively stops at {@code requested}. */
    BigInteger limit(IPatternDetails pattern, Object version,
            Function<AEKey, BigInteger> stock,
            Function<AEKey, BigInteger> familyStock,
            BigInteger requested,
            Runnable checkpoint) {
        // Non-positive requests return zero without touching the memo.
        if (requested.signum() <= 0) return BigInteger.ZERO;
        Memo memo = memo(version);
        return cappedPattern(pattern, requested, stock, familyStock, memo, new HashSet<>(), checkpoint);
    }

    /** Division with a shift for powers of two. */
    private static BigInteger quotient(BigInteger value, BigInteger amount) {
        // A power of two has its lowest set bit as its highest: 8 has lowest set bit 3 and bit
        // length 4, so value shifts right by 3, while 6 has 1 and 3 and takes the divide path.
        int shift = amount.getLowestSetBit();
        if (amount.bitLength() == shift + 1) return value.shiftRight(shift);
        return value.divide(amount);
    }

    private BigInteger cappedPattern(IPatternDetails pattern, BigInteger cap,
            Function<AEKey, BigInteger> stock, Function<AEKey, BigInteger> familyStock,
            Memo memo, Set<AEKey> path, Runnable checkpoint) {
        checkpoint.run();
        if (!boundedPatterns.contains(pattern)) return null;
        Capped saved = memo.cappedPatterns.get(pattern);
        if (saved != null && saved.covers(cap)) return saved.at(cap);
        // Starting from the cap, each need can shrink the limit and the next need asks only for
        // limit times its amount; for example cap 10 and a need of 4 want 40, and 18 available
        // leave 4 runs.
        BigInteger limit = cap;
        for (Need need : constraints.getOrDefault(pattern, List.of())) {
            BigInteger wanted = limit.multiply(need.amount);
            BigInteger available;
            if (need.key == null) {
                available = BigInteger.ZERO;
                for (AEKey family : need.families) {
                    // Alternatives are tried in order, and each is asked only for what is still
                    // missing.
                    BigInteger remaining = wanted.subtract(available);
                    if (remaining.signum() <= 0) break;
                    BigInteger next = cappedFamily(family, remaining, stock, familyStock, memo, path, checkpoint);
                    if (next == null) { available = null; break; }
                    available = available.add(next);
                }
            } else available = cappedSupply(need.key, wanted, stock, familyStock, memo, path, checkpoint);
            // A need with no proved supply leaves the limit unchanged rather than failing the
            // pattern.
            if (available != null) limit = limit.min(quotient(available, need.amount));
            if (limit.signum() == 0) break;
        }
        if (memo.cappedPatterns.size() < 4096) memo.cappedPatterns.put(pattern, new Capped(limit, cap));
        return limit;
    }

    private BigInteger cappedSupply(AEKey key, BigInteger cap,
            Function<AEKey, BigInteger> stock, Function<AEKey, BigInteger> familyStock,
            Memo memo, Set<AEKey> path, Runnable checkpoint) {
        checkpoint.run();
        BigInteger total = stock.apply(key);
        // Stock alone meeting the cap answers before the boundedness, cycle and depth checks, so
        // even an unbounded key succeeds here.
        if (total.compareTo(cap) >= 0) return cap;
        // The path check stops cycles and the size check caps recursion at 64 keys.
        if (!boundedKeys.contains(key) || path.contains(key) || path.size() >= 64) return null;
        Capped saved = memo.cappedSupplies.get(key);
        if (saved != null && saved.covers(cap)) return saved.at(cap);
        path.add(key);
        try {
            for (Source producer : producers.getOrDefault(key, List.of())) {
                // Each producer is asked for just enough runs to cover the shortfall: cap 10,
                // stock 3 and output 4 ask for ceilDiv(7, 4) = 2 runs, and if both come back the
                // total of 11 is clamped to 10.
                BigInteger wanted = PatternCompiler.ceilDiv(cap.subtract(total), producer.output);
                BigInteger times = cappedPattern(producer.pattern, wanted, stock, familyStock, memo, path, checkpoint);
                // An unbounded producer fails the key, and nothing is cached.
                if (times == null) return null;
                total = total.add(times.multiply(producer.output));
                if (total.compareTo(cap) >= 0) break;
            }
        } finally { path.remove(key); }
        if (total.compareTo(cap) >= 0) total = cap;
        if (memo.cappedSupplies.size() < 4096) memo.cappedSupplies.put(key, new Capped(total, cap));
        return total;
    }

    private BigInteger cappedFamily(AEKey template, BigInteger cap,
            Function<AEKey, BigInteger> stock, Function<AEKey, BigInteger> familyStock,
            Memo memo, Set<AEKey> path, Runnable checkpoint) {
        checkpoint.run();
        Family family = Family.of(template);
        // Family stock is read first; null means no answer, and stock meeting the cap answers
        // before the boundedness check.
        BigInteger total = familyStock.apply(template);
        if (total == null) return null;
        if (total.compareTo(cap) >= 0) return cap;
        if (!boundedFamilies.contains(family)) return null;
        // A family already on the path through any of its keys is treated as a cycle.
        for (AEKey active : path) if (Family.of(active).equals(family)) return null;
        Capped saved = memo.cappedFamilies.get(family);
        if (saved != null && saved.covers(cap)) return saved.at(cap);
        // Each produced key of the family goes on the path while its producers are asked for the
        // rest of the cap, stopping once the cap is reached.
        for (AEKey key : familyOutputs.getOrDefault(family, Set.of())) {
            if (!path.add(key)) return null;
            try {
                for (Source producer : producers.getOrDefault(key, List.of())) {
                    BigInteger wanted = PatternCompiler.ceilDiv(cap.subtract(total), producer.output);
                    BigInteger times = cappedPattern(producer.pattern, wanted, stock, familyStock,
                        memo, path, checkpoint);
                    if (times == null) return null;
                    total = total.add(times.multiply(producer.output));
                    if (total.compareTo(cap) >= 0) break;
                }
            } finally { path.remove(key); }
            if (total.compareTo(cap) >= 0) break;
        }
        if (total.compareTo(cap) >= 0) total = cap;
        if (memo.cappedFamilies.size() < 4096) memo.cappedFamilies.put(family, new Capped(total, cap));
        return total;
    }

    private BigInteger supply(AEKey key, Function<AEKey, BigInteger> stock,
            Function<AEKey, BigInteger> familyStock, Memo memo, Set<AEKey> path, Runnable checkpoint) {
        checkpoint.run();
        if (!boundedKeys.contains(key) || path.contains(key) || path.size() >= 64) return null;
        Optional<BigInteger> saved = memo.supplies.get(key);
        if (saved != null) return saved.orElse(null);
        // The total starts from stock and adds each producer's bounded runs times its output; one
        // unbounded producer makes the key unbounded, and that null is cached too.
        BigInteger total = stock.apply(key);
        // Marking the key on the path stops recursion through cycles back to it.
        path.add(key);
        try {
            for (Source producer : producers.getOrDefault(key, List.of())) {
                BigInteger bound = patternLimit(producer.pattern, stock, familyStock, memo, path, checkpoint);
                if (bound == null) { total = null; break; }
                total = total.add(bound.multiply(producer.output));
            }
        } finally { path.remove(key); }
        if (memo.supplies.size() < 4096) memo.supplies.put(key, Optional.ofNullable(total));
        return total;
    }

    private BigInteger familySupply(AEKey template, Function<AEKey, BigInteger> stock,
            Function<AEKey, BigInteger> familyStock, Memo memo, Set<AEKey> path, Runnable checkpoint) {
        Family family = Family.of(template);
        if (!boundedFamilies.contains(family)) return null;
        for (AEKey active : path) if (Family.of(active).equals(family)) return null;
        Optional<BigInteger> saved = memo.families.get(family);
        if (saved != null) return saved.orElse(null);
        // Family stock seeds the total; a null here is returned without caching.
        BigInteger total = familyStock.apply(template);
        if (total == null) return null;
        for (AEKey key : familyOutputs.getOrDefault(family, Set.of())) {
            BigInteger produced = supply(key, stock, familyStock, memo, path, checkpoint);
            if (produced == null) { total = null; break; }
            // Each key's supply already includes its own stock, which is subtracted so only what
            // its producers add is counted on top of the family stock.
            total = total.add(produced.subtract(stock.apply(key)));
        }
        if (memo.families.size() < 4096) memo.families.put(family, Optional.ofNullable(total));
        return total;
    }

}
