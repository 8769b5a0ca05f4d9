/*
 * Builds a reachability model from crafting patterns. Each distinct key family gets a dense
 * integer id. Each pattern becomes a rule: its non-emittable inputs are OR clauses over families,
 * and its outputs plus any bounded return families are the families it produces. compile fills
 * growable lists and then freezes them into arrays for the later passes. close propagates forward
 * from seed families, firing a rule once all its clauses are filled. query narrows seeds to the
 * families that matter for one target, and blockedCut walks backward from an unreached target to
 * collect unreachable families that starve every producer. Long loops call the caller's checkpoint
 * between steps.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

/// Finite supply closure over key families produced by a set of patterns.
///
/// A nonempty alternative set is OR-satisfied by any member present in the monotone closure.
/// Complete return-family bounds join that closure; an arbitrary return in an activated
/// producer makes supply undecidable and disables unreachability proofs.
final class VmSupplyReachability {

    /**
     * Keys that share a type and a primary key collapse into one node, so any other key detail is
     * ignored by the whole analysis.
     */
    private record Family(Object type, Object primary) {

        static Family of(AEKey key) {
            return new Family(key.getType(), key.getPrimaryKey());
        }
    }

    /**
     * requirements counts the rule's OR clauses, outputs holds produced family ids, and
     * arbitraryReturns marks an input that may return items with no declared bound.
     */
    private record Rule(int requirements, int[] outputs, boolean arbitraryReturns) {
    }

    /**
     * Maps a family to its dense id; watchers and prerequisites are indexed by that id and are
     * grown in step by id().
     */
    private final Map<Family, Integer> families = new HashMap<>();
    /**
     * For each family, the clauses that list it as an alternative; owners and alternatives are
     * indexed by the same clause number.
     */
    private final List<List<Integer>> watchers = new ArrayList<>();
    private final List<Integer> owners = new ArrayList<>();
    private final List<Rule> rules = new ArrayList<>();
    /**
     * For each family, the input families of every rule that outputs it; query walks this graph
     * transitively.
     */
    private final List<Set<Integer>> prerequisites = new ArrayList<>();
    /**
     * Inputs of rules with unbounded returns; every query keeps them relevant, because activating
     * such a rule makes close return null.
     */
    private final Set<Integer> unknownReturnInputs = new HashSet<>();
    /**
     * Relevance cache keyed by target family id, including -1 for a key with no family.
     */
    private final Map<Integer, BitSet> dependencies = new HashMap<>();
    /**
     * Frozen arrays set at the end of compile; they stay null on a graph that compile rejected.
     */
    private int[] required;
    private int[] clauseOwners;
    private int[] unconditional;
    private int[][] listeners;
    private final List<int[]> alternatives = new ArrayList<>();
    private int[][] producerRules;
    private int[][] inputClauses;
    private int[] unknownRules;

    record Query(int family, BitSet seeds) {
    }

    /**
     * Returns null as soon as any pattern cannot be modelled: a non-DetachedInput slot, a missing
     * or unprepared crafted key, a non-positive multiplier, a null bound key, no or invalid
     * alternatives, an invalid output, or no produced families.
     */
    static VmSupplyReachability compile(Collection<List<IPatternDetails>> producers, Runnable checkpoint) {
        var graph = new VmSupplyReachability();
        var seen = Collections.<IPatternDetails>newSetFromMap(new IdentityHashMap<>());
        for (var patterns : producers)
        for (var pattern : patterns) {
            checkpoint.run();
            // Patterns are deduplicated by identity, so one shared across several producer lists
            // yields a single rule.
            if (!seen.add(pattern)) continue;
            int rule = graph.rules.size();
            int required = 0;
            boolean returns = false;
            var outputs = new HashSet<Integer>();
            var allInputs = new HashSet<Integer>();
            for (var slot : pattern.getInputs()) {
                if (!(slot instanceof PatternCompiler.DetachedInput input)
                        || input.craftedKey() == null
                        || !input.isCandidatePrepared(input.craftedKey())
                        || PatternCompiler.inputMultiplier(input).signum() <= 0)
                    return null;
                if (input.mayReturnItems()) {
                    var bound = input.returnFamilyUpperBound();
                    // A null bound still compiles the rule, but flags it so that activating it
                    // aborts close.
                    if (bound == null) returns = true;
                    else for (var key : bound) {
                        if (key == null) return null;
                        outputs.add(graph.id(key));
                    }
                }
                // Emittable inputs add no clause, but their return bounds above still count as
                // outputs.
                if (input.emittable()) continue;
                var members = new HashSet<Integer>();
                // The crafted key joins the alternatives, and the set merges repeats; for example,
                // crafted key A with possible inputs A and B gives clause {A, B}.
                members.add(graph.id(input.craftedKey()));
                var inputs = input.getPossibleInputs();
                if (inputs.length == 0) return null;
                for (var alternative : inputs) {
                    if (alternative.what() == null || alternative.amount() <= 0) return null;
                    members.add(graph.id(alternative.what()));
                }
                // The clause index is taken before the add, which keeps owners and alternatives
                // aligned.
                int clause = graph.owners.size();
                allInputs.addAll(members);
                graph.owners.add(rule);
                graph.alternatives.add(members.stream().mapToInt(Integer::intValue).toArray());
                required++;
                // Any one reachable member fills the clause during close.
                for (var member : members) graph.watchers.get(member).add(clause);
            }
            for (var output : pattern.getOutputs()) {
                if (output.what() != null && output.amount() > 0) outputs.add(graph.id(output.what()));
                else return null;
            }
            if (outputs.isEmpty()) return null;
            // Every output family of the rule depends on all of its input families.
            for (var output : outputs) graph.prerequisites.get(output).addAll(allInputs);
            // Inputs of a rule with unbounded returns must stay in every query's projection.
            if (returns) graph.unknownReturnInputs.addAll(allInputs);
            graph.rules.add(new Rule(
                required, outputs.stream().mapToInt(Integer::intValue).toArray(), returns));
        }
        graph.required = graph.rules.stream().mapToInt(Rule::requirements).toArray();
        graph.clauseOwners = graph.owners.stream().mapToInt(Integer::intValue).toArray();
        graph.listeners = graph.watchers.stream()
                .map(list -> list.stream().mapToInt(Integer::intValue).toArray()).toArray(int[][]::new);
        // Rules with no clauses fire at the start of every close.
        graph.unconditional = IntStream.range(0, graph.rules.size())
                .filter(index -> graph.required[index] == 0).toArray();
        // Reverse indexes for the backward pass: producing rules per family and clauses per rule.
        var outputsByFamily = new ArrayList<List<Integer>>();
        for (int i = 0; i < graph.families.size(); i++) outputsByFamily.add(new ArrayList<>());
        var inputsByRule = new ArrayList<List<Integer>>();
        for (int i = 0; i < graph.rules.size(); i++) {
            inputsByRule.add(new ArrayList<>());
            for (int output : graph.rules.get(i).outputs) outputsByFamily.get(output).add(i);
        }
        for (int i = 0; i < graph.clauseOwners.length; i++) inputsByRule.get(graph.clauseOwners[i]).add(i);
        graph.producerRules = outputsByFamily.stream()
                .map(list -> list.stream().mapToInt(Integer::intValue).toArray()).toArray(int[][]::new);
        graph.inputClauses = inputsByRule.stream()
                .map(list -> list.stream().mapToInt(Integer::intValue).toArray()).toArray(int[][]::new);
        graph.unknownRules = IntStream.range(0, graph.rules.size())
                .filter(index -> graph.rules.get(index).arbitraryReturns).toArray();
        return graph;
    }

    private int id(AEKey key) {
        // Ids follow first-seen order, and the appends run in the same order, so a list index
        // equals the family id.
        return families.computeIfAbsent(Family.of(key), ignored -> {
            watchers.add(new ArrayList<>());
            prerequisites.add(new HashSet<>());
            return watchers.size() - 1;
        });
    }

    /// Projects the seeds onto the families that can influence the supply of the key: its
    /// transitive prerequisites plus the inputs of rules with arbitrary returns. The relevant set
    /// is computed once per family and cached.
    Query query(AEKey key, BitSet seeds, Runnable checkpoint) {
        // A key with no family maps to -1, and its cached set then holds only the closure of the
        // unknown-return inputs.
        int family = families.getOrDefault(Family.of(key), -1);
        var relevant = dependencies.get(family);
        if (relevant == null) {
            relevant = new BitSet(families.size());
            var pending = new ArrayDeque<Integer>();
            for (int input : unknownReturnInputs) {
                relevant.set(input);
                pending.add(input);
            }
            if (family >= 0 && !relevant.get(family)) {
                relevant.set(family);
                pending.add(family);
            }
            while (!pending.isEmpty()) {
                checkpoint.run();
                int next = pending.removeFirst();
                // Breadth-first walk; each family is queued at most once, so the loop ends after
                // visiting every transitive prerequisite.
                for (int dependency : prerequisites.get(next)) if (!relevant.get(dependency)) {
                    relevant.set(dependency);
                    pending.addLast(dependency);
                }
            }
            dependencies.put(family, relevant);
        }
        // Works on a clone, so the caller's seeds are never changed.
        var projected = (BitSet) seeds.clone();
        projected.and(relevant);
        return new Query(family, projected);
    }

    boolean unreachable(Query query, Runnable checkpoint) {
        var closed = close(query.seeds, checkpoint);
        // A null closure is undecidable and proves nothing, so the answer is false; a -1 family
        // with a defined closure counts as unreachable, since no rule produces it.
        return closed != null && (query.family < 0 || !closed.get(query.family));
    }

    /// Computes a prerequisite cut in one backward pass over compile-time incidence arrays.
    BitSet blockedCut(Query query, Runnable checkpoint) {
        var closed = close(query.seeds, checkpoint);
        return blockedCut(query.family, closed, checkpoint);
    }

    /// Collects a set of unreachable families that blocks every producer of the target and every
    /// rule with arbitrary returns; null when the target is reachable or no such cut is found.
    BitSet blockedCut(int target, BitSet closed, Runnable checkpoint) {
        // This reads as closed null, or a known target that is already reached.
        if (closed == null || target >= 0 && closed.get(target)) return null;
        var blocked = new BitSet(families.size());
        var pending = new ArrayDeque<Integer>();
        var deferred = new BitSet(rules.size());
        if (target >= 0) pending.add(target);
        // Every arbitrary-return rule must also be blocked, because if one fired, close would
        // return null.
        for (int rule : unknownRules) if (!blockRule(rule, closed, pending, deferred)) return null;
        while (!pending.isEmpty()) {
            checkpoint.run();
            int family = pending.removeFirst();
            // A family can be queued more than once; the blocked check drops repeats.
            if (blocked.get(family)) continue;
            // A cut may only contain families outside the closure.
            if (closed.get(family)) return null;
            blocked.set(family);
            // Every rule that produces a blocked family must itself be blocked.
            for (int rule : producerRules[family])
                if (!blockRule(rule, closed, pending, deferred)) return null;
        }
        return blocked;
    }

    private boolean blockRule(int rule, BitSet closed, ArrayDeque<Integer> pending, BitSet deferred) {
        // deferred marks rules already blocked, so a revisit neither rescans nor requeues them.
        if (deferred.get(rule)) return true;
        int[] precondition = null;
        for (int clause : inputClauses[rule]) {
            var alternatives = this.alternatives.get(clause);
            boolean filled = false;
            for (int alternative : alternatives) if (closed.get(alternative)) {
                filled = true;
                break;
            }
            // Keeps the smallest unfilled clause, and the first one on ties; for example, with {A,
            // B} and {C} both unfilled, only C is queued.
            if (!filled && (precondition == null || alternatives.length < precondition.length))
                precondition = alternatives;
        }
        // With every clause filled, or no clauses at all, the rule fires in the closure and cannot
        // be blocked.
        if (precondition == null) return false;
        // One unfilled clause is enough to block the rule; the smallest one is chosen.
        deferred.set(rule);
        for (int family : precondition) pending.add(family);
        return true;
    }

    BitSet close(Collection<AEKey> positiveStock, Runnable checkpoint) {
        return close(seeds(positiveStock), checkpoint);
    }

    /// Marks the registered families of the given keys; unknown keys are skipped.
    BitSet seeds(Collection<AEKey> positiveStock) {
        var seeds = new BitSet(families.size());
        for (var key : positiveStock) {
            var family = families.get(Family.of(key));
            if (family != null) seeds.set(family);
        }
        return seeds;
    }

    /// Returns the seeds with the key's family set to the given presence, copying only when that
    /// changes anything. Families absent from the dictionary leave the seeds unchanged.
    BitSet membership(BitSet seeds, AEKey key, boolean member) {
        var family = families.get(Family.of(key));
        // The result may be the very object passed in, so callers should not mutate it as if it
        // were a fresh copy.
        if (family == null || seeds.get(family) == member) return seeds;
        var next = (BitSet) seeds.clone();
        next.set(family, member);
        return next;
    }

    /// Computes the supply closure of the seeds; null when a rule with arbitrary returns activates.
    BitSet close(BitSet seeds, Runnable checkpoint) {
        checkpoint.run();
        // Clones the seeds so they stay untouched; every seed is queued so that its clauses get
        // filled.
        var reachable = (BitSet) seeds.clone();
        var pending = new ArrayDeque<Integer>();
        for (int family = reachable.nextSetBit(0); family >= 0;
                family = reachable.nextSetBit(family + 1)) pending.add(family);
        // Counts down per rule; for example, a rule with two clauses drops to 1 and then to 0, and
        // only then activates.
        int[] missing = required.clone();
        for (int rule : unconditional) {
            checkpoint.run();
            if (!activate(rules.get(rule), reachable, pending)) return null;
        }
        // A clause with several reachable members decrements its rule only once.
        boolean[] filled = new boolean[clauseOwners.length];
        while (!pending.isEmpty()) {
            checkpoint.run();
            // activate queues only families not yet reachable, so each family is processed at most
            // once.
            for (int clause : listeners[pending.removeFirst()]) if (!filled[clause]) {
                filled[clause] = true;
                int rule = clauseOwners[clause];
                if (--missing[rule] == 0 && !activate(rules.get(rule), reachable, pending)) return null;
            }
        }
        return reachable;
    }

    private boolean activate(Rule rule, BitSet reachable, ArrayDeque<Integer> pending) {
        // Returning false makes close return null for the whole closure.
        if (rule.arbitraryReturns) return false;
        for (int output : rule.outputs) if (!reachable.get(output)) {
            reachable.set(output);
            pending.addLast(output);
        }
        return true;
    }

    boolean contains(BitSet reachable, AEKey key) {
        var family = families.get(Family.of(key));
        return family != null && reachable.get(family);
    }

    int family(AEKey key) {
        return families.getOrDefault(Family.of(key), -1);
    }

    /**
     * An unregistered key is not reported as absent, only a registered family missing from the
     * seeds.
     */
    boolean knownAbsent(BitSet seeds, AEKey key) {
        var family = families.get(Family.of(key));
        return family != null && !seeds.get(family);
    }

    BitSet knownFamilies(Collection<AEKey> keys) {
        var known = new BitSet(families.size());
        for (var key : keys) {
            var family = families.get(Family.of(key));
            // A single unregistered key yields null; an empty collection yields an empty set.
            if (family == null) return null;
            known.set(family);
        }
        return known;
    }
}
