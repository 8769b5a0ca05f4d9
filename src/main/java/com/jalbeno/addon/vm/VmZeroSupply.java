/*
 * Checks, for a key, that each pattern producing it that does not loop back onto an ancestor can
 * be fed through a chain of prepared first inputs. It builds a tree of Node and Process records
 * that carries the lowest amount needed per exact key (guards) and the keys of wildcard inputs
 * (domains). get resets a per-request work counter and calls build recursively; step charges each
 * unit of work, runs the checkpoint and throws Decline past 8,192 units, which get turns into
 * null. Results are memoized in proofs, keyed by key, amount and those ancestors that lie in the
 * key's closure; relevant computes that closure breadth-first and caches it too. Both caches share
 * one weight budget of 65,536, and entries that would exceed it are not stored.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

final class VmZeroSupply {
    /**
     * One producing pattern of a node, with its input count and the subtree for its first input.
     */
    record Process(IPatternDetails pattern, int slots, Node first) {
        /**
         * Counts the child subtree plus one node for each input after the first: a child of 1 node
         * and 3 slots gives 3.
         */
        BigInteger nodes() {
            return first.nodes.add(BigInteger.valueOf(slots - 1));
        }
    }

    /**
     * A successful proof for one key; a node with no processes is a leaf counting 1 node.
     */
    static final class Node {
        final List<Process> processes;
        final Map<AEKey, BigInteger> guards;
        /**
         * Guards of the subtree before this node's own key and amount are merged in.
         */
        final Map<AEKey, BigInteger> producerGuards;
        final Set<AEKey> domains;
        final BigInteger nodes;
        /**
         * True when this node or any node below it has more than one process.
         */
        final boolean multiple;

        Node(AEKey key, BigInteger required, List<Process> processes, Map<AEKey, BigInteger> guards,
             Set<AEKey> domains) {
            this.processes = List.copyOf(processes);
            this.producerGuards = Map.copyOf(guards);
            // Writes into the caller's map, so the guards built in build also gain this key.
            guards.merge(key, required, BigInteger::min);
            this.guards = Map.copyOf(guards);
            this.domains = Set.copyOf(domains);
            var nodeCount = BigInteger.ONE;
            var multipleProducers = processes.size() > 1;
            for (var process : processes) {
                nodeCount = nodeCount.add(process.nodes());
                multipleProducers |= process.first.multiple;
            }
            nodes = nodeCount;
            multiple = multipleProducers;
        }

        /**
         * Matches by identity, returning null when the pattern is not among the processes.
         */
        Process process(IPatternDetails pattern) {
            for (var process : processes) {
                if (process.pattern == pattern) {
                    return process;
                }
            }
            return null;
        }
    }

    private record Path(AEKey key, BigInteger required, Set<AEKey> ancestors) {}

    private final Function<AEKey, List<IPatternDetails>> resolver;
    private final Predicate<AEKey> emitters;
    private final Runnable checkpoint;
    /**
     * Key closures from relevant.
     */
    private final Map<AEKey, Optional<Set<AEKey>>> relevant = new HashMap<>();
    /**
     * An empty Optional marks a cached failure, as opposed to a missing entry.
     */
    private final Map<Path, Optional<Node>> proofs = new HashMap<>();
    /**
     * Cost units held by both caches together, checked against 65,536 before each insertion.
     */
    private int weight;
    /**
     * Work units in the current request, reset by get.
     */
    private int work;
    private long requests;
    private long limits;
    private long unsupported;
    // Set when the latest failure rests on a refusal that is not cached.
    private boolean uncached;

    String diagnostics() {
        return "requests=" + requests + ",limits=" + limits + ",unsupported=" + unsupported
            + ",proofs=" + proofs.size() + ",weight=" + weight;
    }

    VmZeroSupply(Function<AEKey, List<IPatternDetails>> resolver, Predicate<AEKey> emitters, Runnable checkpoint) {
        this.resolver = resolver;
        this.emitters = emitters;
        this.checkpoint = checkpoint;
    }

    /**
     * Starts every request at amount 1; a Decline from any depth ends it with null and counts one
     * limit.
     */
    Node get(AEKey key, Set<AEKey> ancestors) {
        requests++;
        work = 0;
        try {
            return build(key, BigInteger.ONE, ancestors, 0);
        } catch (Decline e) {
            limits++;
            return null;
        }
    }

    // Bounds the work done per request; aborts the whole search once exceeded.
    private void step() {
        checkpoint.run();
        if (++work > 8_192) throw new Decline();
    }

    private Node build(AEKey key, BigInteger required, Set<AEKey> ancestors, int depth) {
        step();
        // Depth and emitter refusals are not cached, nor is a failure resting on one, and depth
        // 64 is still allowed.
        uncached = depth > 64 || emitters.test(key);
        if (uncached) return null;
        var closure = relevant(key);
        if (closure == null) return null;
        // Only ancestors that can matter for this key take part in the cache key.
        ancestors = new HashSet<>(ancestors);
        ancestors.retainAll(closure);
        var path = new Path(key, required, Set.copyOf(ancestors));
        var cached = proofs.get(path);
        // A cache hit leaves uncached false, since the check above passed.
        if (cached != null) return cached.orElse(null);
        var processes = new ArrayList<Process>();
        var guards = new HashMap<AEKey, BigInteger>();
        var domains = new HashSet<AEKey>();
        var childAncestors = new HashSet<>(ancestors);
        childAncestors.add(key);
        for (var pattern : resolver.apply(key)) {
            step();
            // Skips patterns that output or consume an ancestor, which would close a cycle.
            if (conflicts(pattern, ancestors)) continue;
            var inputs = pattern.getInputs();
            // One unsupported pattern fails the whole key and is cached, even if other patterns
            // would succeed.
            if (inputs.length == 0 || !(inputs[0] instanceof PatternCompiler.DetachedInput first)
                || first.craftedKey() == null || first.emittable() || !first.isCandidatePrepared(first.craftedKey())
                || PatternCompiler.inputMultiplier(first).signum() <= 0
                || inputs[0].getPossibleInputs()[0].amount() <= 0L) {
                unsupported++;
                return remember(path, null);
            }
            // Every other input must be a prepared detached input, and when the first may return
            // items, each of them must as well; this failure is not counted as unsupported.
            for (var i = 1; i < inputs.length; i++) {
                if (!(inputs[i] instanceof PatternCompiler.DetachedInput input)
                    || input.craftedKey() == null || !input.isCandidatePrepared(input.craftedKey())
                    || (first.mayReturnItems() && !input.mayReturnItems())) {
                    return remember(path, null);
                }
            }
            // For example a multiplier of 2 and a first amount of 3 ask the child for 6.
            var childRequired = PatternCompiler.inputMultiplier(first)
                .multiply(BigInteger.valueOf(inputs[0].getPossibleInputs()[0].amount()));
            // Without an exact key the input is a wildcard, so all its possible keys become
            // domains instead of a guard.
            if (first.exactKey() == null) {
                for (var possible : inputs[0].getPossibleInputs()) {
                    domains.add(possible.what());
                }
            } else {
                guards.merge(first.exactKey(), childRequired, BigInteger::min);
            }
            var child = build(first.craftedKey(), childRequired, childAncestors, depth + 1);
            // A failed child fails this node, and it stays uncached when the child's refusal was
            // not cached.
            if (child == null) return uncached ? null : remember(path, null);
            child.guards.forEach((guard, value) -> guards.merge(guard, value, BigInteger::min));
            domains.addAll(child.domains);
            // An oversized result is refused without caching it.
            if (guards.size() + domains.size() > 4_096) {
                uncached = true;
                return null;
            }
            processes.add(new Process(pattern, inputs.length, child));
        }
        return remember(path, new Node(key, required, processes, guards, domains));
    }

    /**
     * Charges the ancestors plus one, and for a success also every guard, domain and process; when
     * a cache limit is reached the value is returned but not stored.
     */
    private Node remember(Path path, Node value) {
        var cost = path.ancestors.size() + 1
            + (value == null ? 0 : value.guards.size() + value.producerGuards.size()
                + value.domains.size() + value.processes.size());
        if (proofs.size() < 4_096 && weight + cost <= 65_536) {
            proofs.put(path, Optional.ofNullable(value));
            weight += cost;
        }
        return value;
    }

    /**
     * Walks only through each pattern's first crafted key, but collects all outputs and the first
     * possible key of every input, since conflicts checks both.
     */
    private Set<AEKey> relevant(AEKey root) {
        var cached = relevant.get(root);
        if (cached != null) return cached.orElse(null);
        var result = new HashSet<AEKey>();
        var seen = new HashSet<AEKey>();
        var frontier = new ArrayDeque<AEKey>();
        frontier.add(root);
        while (!frontier.isEmpty()) {
            step();
            var key = frontier.removeFirst();
            if (!seen.add(key)) continue;
            result.add(key);
            for (var pattern : resolver.apply(key)) {
                for (var output : pattern.getOutputs()) result.add(output.what());
                var inputs = pattern.getInputs();
                for (var input : inputs) result.add(input.getPossibleInputs()[0].what());
                if (inputs.length > 0 && inputs[0] instanceof PatternCompiler.DetachedInput first
                    && first.craftedKey() != null) {
                    frontier.add(first.craftedKey());
                }
            }
            // A closure above 4,096 keys is refused and not cached, so build returns null for it.
            if (result.size() > 4_096) return null;
        }
        var stored = Set.copyOf(result);
        // Only successful closures are stored, each charged by its size.
        if (relevant.size() < 1_024 && weight + result.size() <= 65_536) {
            relevant.put(root, Optional.of(stored));
            weight += result.size();
        }
        return stored;
    }

    /**
     * Looks only at the first possible key of each input, the same key relevant collects.
     */
    private static boolean conflicts(IPatternDetails pattern, Set<AEKey> ancestors) {
        for (var output : pattern.getOutputs()) {
            if (ancestors.contains(output.what())) return true;
        }
        for (var input : pattern.getInputs()) {
            if (ancestors.contains(input.getPossibleInputs()[0].what())) return true;
        }
        return false;
    }

    private static final class Decline extends RuntimeException {
        Decline() {
            // No message, cause, suppression or stack trace, so the throw in step stays cheap.
            super(null, null, false, false);
        }
    }
}
