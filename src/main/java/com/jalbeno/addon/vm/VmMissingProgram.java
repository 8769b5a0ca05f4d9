/*
 * Compiles a crafting pattern, and the patterns the resolver offers for its inputs, into a graph
 * of nodes and recipes, then checks given stock against the alternative sources. compile walks the
 * graph through Builder and declines any shape it cannot model exactly. Along the way it records
 * the largest primary yield per key and the pattern list chosen along the primary chain, and it
 * drops alternative nodes that pass the dominance test. certify then tests each remaining
 * alternative recipe against stock and returns the per-key bounds it used. failureCuts separately
 * reports root inputs that no reachable pattern produces.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.IntStream;

final class VmMissingProgram {
    private static final BigInteger ONE = BigInteger.ONE;
    /**
     * Largest primary output amount seen per key; certify subtracts one from it and takes the
     * larger of that and stock as the key's bound.
     */
    private final Map<AEKey, BigInteger> yields;
    /**
     * Nodes with more than one recipe that the dominance filter did not rule out; certify visits
     * only these.
     */
    private final List<Node> alternatives;
    /**
     * Set when, within one recipe, a key reached through one input is crafted as an intermediate
     * through another.
     */
    final boolean sharedIntermediates;
    /**
     * Pattern lists picked for each key met on the primary chain, after ancestor conflicts are
     * filtered out; the first entry is the one the primary chain follows.
     */
    private final Map<AEKey, List<IPatternDetails>> selectedSources;

    /**
     * A root input with no resolver pattern that is not emittable, with the amount the root
     * consumes: multiplier times the first exemplar's amount, e.g. multiplier 3 and exemplar 2
     * give 6.
     */
    record FailureCut(AEKey key, BigInteger amount) {
    }

    /**
     * Collects root inputs that have no source, then walks breadth first over every pattern
     * reachable from the root through the resolver; any reached pattern that outputs a cut key,
     * even as a byproduct, removes that cut. Returns the surviving cuts, or an empty list when
     * there were none, when all were removed, when the walk passes 8192 steps, or when any visited
     * input is not an exact single-exemplar slot.
     */
    static List<FailureCut> failureCuts(IPatternDetails root,
            Function<AEKey, List<IPatternDetails>> resolver, Runnable checkpoint) {
        var cuts = new ArrayList<FailureCut>();
        for (var input : root.getInputs()) {
            // A single root input without an exact key empties the whole result, not just that
            // slot.
            if (!(input instanceof PatternCompiler.DetachedInput detached) || detached.exactKey() == null) return List.of();
            var key = detached.exactKey();
            if (detached.emittable() || !resolver.apply(key).isEmpty()) continue;
            cuts.add(new FailureCut(key, PatternCompiler.inputMultiplier(input)
                    .multiply(BigInteger.valueOf(input.getPossibleInputs()[0].amount()))));
        }
        if (cuts.isEmpty()) return List.of();
        // Identity set, so each pattern object is visited once even if distinct objects compare
        // equal.
        var seen = Collections.newSetFromMap(new IdentityHashMap<IPatternDetails, Boolean>());
        var pending = new ArrayDeque<IPatternDetails>();
        pending.add(root);
        var steps = 0;
        while (!pending.isEmpty()) {
            checkpoint.run();
            // Revisits skipped below still count as steps, so a dense graph can end the walk with
            // no result.
            if (++steps > 8192) return List.of();
            var pattern = pending.removeFirst();
            if (!seen.add(pattern)) continue;
            // Outputs match by key only, so any amount from any reached pattern clears the cut.
            for (var output : pattern.getOutputs()) cuts.removeIf(cut -> cut.key().equals(output.what()));
            if (cuts.isEmpty()) return List.of();
            for (var input : pattern.getInputs()) {
                // A supply-cut witness only describes an exact one-exemplar path.
                if (!(input instanceof PatternCompiler.DetachedInput detached)
                        || detached.exactKey() == null || detached.mayReturnItems()
                        || input.getPossibleInputs().length != 1
                        || !detached.exactKey().equals(detached.craftedKey())
                        || !detached.isCandidatePrepared(detached.exactKey())
                        || input.getRemainingKey(detached.exactKey()) != null) return List.of();
                // Every resolver pattern for the input is queued, not just the first, so a cut
                // survives only if no choice anywhere produces it.
                pending.addAll(resolver.apply(detached.exactKey()));
            }
        }
        return List.copyOf(cuts);
    }

    /**
     * A child node and the positive multiplier of the slot that consumes it.
     */
    private record Input(Node node, BigInteger amount) {
    }

    /** Amount consumed by one satisfied recipe application. */
    private record Requirement(AEKey key, BigInteger amount) {
    }

    /**
     * inputCount is the pattern's slot count; inputs covers every slot only on the primary chain
     * and just the first slot elsewhere; requirements is null when any slot is not an exact,
     * non-emittable one.
     */
    private record Recipe(int inputCount, List<Input> inputs, List<Requirement> requirements) {
    }

    /**
     * emit marks an emittable leaf with no recipes; otherwise recipes holds one recipe per
     * resolver pattern left after ancestor filtering, in resolver order.
     */
    private record Node(AEKey key, boolean emit, List<Recipe> recipes) {
    }

    /**
     * Memo key for nodes: the same key reached under a different ancestor list or chain flag gets
     * its own node.
     */
    private record Path(AEKey key, List<AEKey> ancestors, boolean full) {
    }

    /** All keys reached and the keys of non-leaf children. */
    private record Dependencies(Set<AEKey> all, Set<AEKey> intermediates) {
    }

    private VmMissingProgram(Map<AEKey, BigInteger> yields, List<Node> alternatives,
            boolean sharedIntermediates, Map<AEKey, List<IPatternDetails>> selectedSources) {
        this.yields = Map.copyOf(yields);
        this.alternatives = List.copyOf(alternatives);
        this.sharedIntermediates = sharedIntermediates;
        this.selectedSources = Map.copyOf(selectedSources);
    }

    /**
     * True when no node with more than one recipe survived the dominance filter.
     */
    boolean fixedSources() {
        return alternatives.isEmpty();
    }

    /**
     * Returns at most the first selected pattern, or an empty list for keys off the primary chain
     * or with no patterns.
     */
    List<IPatternDetails> firstSource(AEKey key) {
        var candidates = selectedSources.getOrDefault(key, List.of());
        return candidates.isEmpty() ? candidates : candidates.subList(0, 1);
    }

    /**
     * Same as the full overload, with shared intermediates rejected.
     */
    static VmMissingProgram compile(IPatternDetails root, AEKey target, List<AEKey> ancestors,
            Function<AEKey, List<IPatternDetails>> resolver, Runnable checkpoint) {
        return compile(root, target, ancestors, resolver, checkpoint, false);
    }

    /**
     * Returns null instead of a program when the builder declines, when a consumed key is also
     * some pattern's byproduct, or when intermediates are shared and not allowed.
     */
    static VmMissingProgram compile(IPatternDetails root, AEKey target, List<AEKey> ancestors,
            Function<AEKey, List<IPatternDetails>> resolver, Runnable checkpoint,
            boolean allowSharedIntermediates) {
        try {
            var builder = new Builder(resolver, checkpoint);
            var rootAncestors = new ArrayList<AEKey>(ancestors);
            // The target joins the ancestors, so no descendant may consume or produce it again.
            rootAncestors.add(target);
            var descriptor = builder.recipe(root, target, rootAncestors, true);
            // A key that is consumed somewhere and produced as a byproduct somewhere rejects the
            // program.
            if (!Collections.disjoint(builder.inputs, builder.secondary)) return null;
            // Called only for its side effect of setting sharedIntermediates.
            builder.independent(descriptor);
            if (builder.sharedIntermediates && !allowSharedIntermediates) return null;
            // Identity memos keep one entry per node object rather than per equal record content.
            var dominance = new IdentityHashMap<Node, Boolean>();
            var monotone = new IdentityHashMap<Node, Boolean>();
            var retained = builder.alternatives.stream().filter(node ->
                    !dominated(node, dominance, monotone, checkpoint)).toList();
            return new VmMissingProgram(builder.yields, retained, builder.sharedIntermediates,
                    builder.selected);
        } catch (Decline ignored) {
            return null;
        }
    }

    /**
     * Requires every recipe of every retained alternative to be blocked under the given stock,
     * returning null at the first unblocked one. On success it returns the bound computed for each
     * first-input key visited, in visit order; with no alternatives it returns an empty map.
     */
    Map<AEKey, BigInteger> certify(Function<AEKey, BigInteger> stock, Runnable checkpoint) {
        var bounds = new LinkedHashMap<AEKey, BigInteger>();
        // Shared across all alternatives, so a recipe reached from several nodes is judged once.
        var blocked = new IdentityHashMap<Recipe, Boolean>();
        for (var node : alternatives) for (var recipe : node.recipes) {
            if (!blocked(recipe, stock, bounds, blocked, checkpoint)) return null;
        }
        return bounds;
    }

    /** Conservative dominance over supply choices. */
    private static boolean dominated(Node node, Map<Node, Boolean> memo,
            Map<Node, Boolean> monotoneMemo, Runnable checkpoint) {
        checkpoint.run();
        var cached = memo.get(node);
        if (cached != null) return cached;
        if (node.recipes.isEmpty()) return true;
        var direct = node.recipes.getFirst();
        // The direct recipe must be a fully expanded primary-chain recipe with exact requirements,
        // or nothing is claimed.
        if (direct.inputCount == 0 || direct.inputs.size() != direct.inputCount ||
                direct.requirements == null) return false;
        for (var recipe : node.recipes) {
            if (recipe.requirements == null || recipe.inputCount != direct.inputCount) return false;
            // Every alternative must use the same key in each slot and need at
            // least the direct recipe's amount.
            for (int slot = 0; slot < direct.inputCount; slot++) {
                var directSlot = direct.requirements.get(slot);
                var alternativeSlot = recipe.requirements.get(slot);
                if (!alternativeSlot.key().equals(directSlot.key()) ||
                        alternativeSlot.amount().compareTo(directSlot.amount()) < 0) return false;
            }
        }
        for (var input : direct.inputs) {
            // An emittable input fails both this check and the next, so any emittable slot makes
            // the node not dominated.
            if (!input.node.emit && dominated(input.node, memo, monotoneMemo, checkpoint)) continue;
            // A single-input recipe also accepts a monotone supply chain.
            if (!input.node.emit && direct.inputCount == 1
                    && monotoneSupply(input.node, monotoneMemo, checkpoint)) continue;
            return false;
        }
        memo.put(node, true);
        return true;
    }

    /**
     * True when the node is crafted and each recipe has a single slot, exact requirements and a
     * monotone input; a crafted node with no recipes is monotone, an emittable one never is. Both
     * answers are memoized. E.g. A made only from B, and B with no patterns, gives true; a second
     * slot in A's recipe gives false.
     */
    private static boolean monotoneSupply(Node node, Map<Node, Boolean> memo, Runnable checkpoint) {
        checkpoint.run();
        var cached = memo.get(node);
        if (cached != null) return cached;
        var monotone = !node.emit;
        for (var recipe : node.recipes) {
            // Every recipe must be a single-input chain that is itself monotone.
            if (recipe.inputCount != 1 || recipe.inputs.size() != 1 || recipe.requirements == null ||
                    !monotoneSupply(recipe.inputs.getFirst().node, memo, checkpoint)) {
                monotone = false;
                break;
            }
        }
        memo.put(node, monotone);
        return monotone;
    }

    /**
     * A recipe is blocked when its first input needs more than that key's bound and every recipe
     * for the input is itself blocked; no inputs, an emittable first input or a need within the
     * bound means not blocked. Bound is the larger of stock and yield minus one, e.g. stock 2 and
     * yield 4 give 3, so a need of 5 exceeds it and 3 does not.
     */
    private boolean blocked(Recipe recipe, Function<AEKey, BigInteger> stock,
            Map<AEKey, BigInteger> bounds, Map<Recipe, Boolean> memo, Runnable checkpoint) {
        checkpoint.run();
        var cached = memo.get(recipe);
        if (cached != null) return cached;
        var blocked = false;
        if (!recipe.inputs.isEmpty()) {
            var input = recipe.inputs.getFirst();
            var node = input.node;
            // Each key's bound is computed once and kept in bounds, which certify returns.
            var bound = bounds.computeIfAbsent(node.key, key -> {
                // A key with no recorded yield defaults to one, giving a lower yield of zero.
                var lowerYield = yields.getOrDefault(key, ONE).subtract(ONE);
                return stock.apply(key).max(lowerYield);
            });
            if (!node.emit && input.amount.compareTo(bound) > 0) {
                blocked = true;
                // A crafted input with no recipes leaves blocked true.
                for (var source : node.recipes) {
                    if (!blocked(source, stock, bounds, memo, checkpoint)) {
                        blocked = false;
                        break;
                    }
                }
            }
        }
        memo.put(recipe, blocked);
        return blocked;
    }

    /**
     * Thrown to abandon compilation; suppression and stack trace are turned off, so throwing it is
     * cheap.
     */
    private static final class Decline extends RuntimeException {
        Decline() {
            super(null, null, false, false);
        }
    }

    /**
     * Builds the graph depth first from the root, sharing one work counter, node memo and result
     * maps across the whole walk; compile reads its fields afterwards.
     */
    private static final class Builder {
        final Function<AEKey, List<IPatternDetails>> resolver;
        final Runnable checkpoint;
        final Map<Path, Node> nodes = new HashMap<>();
        final Map<AEKey, BigInteger> yields = new LinkedHashMap<>();
        final Set<AEKey> inputs = new HashSet<>();
        final Set<AEKey> secondary = new HashSet<>();
        final List<Node> alternatives = new ArrayList<>();
        final Map<Recipe, Dependencies> dependencies = new IdentityHashMap<>();
        final Map<AEKey, List<IPatternDetails>> selected = new HashMap<>();
        boolean sharedIntermediates;
        int work;

        Builder(Function<AEKey, List<IPatternDetails>> resolver, Runnable checkpoint) {
            this.resolver = resolver;
            this.checkpoint = checkpoint;
        }

        /**
         * Each unit of work first runs the checkpoint, and past 8192 units the whole compilation
         * declines.
         */
        void step() {
            checkpoint.run();
            if (++work > 8192) throw new Decline();
        }

        /**
         * Turns one pattern into a recipe for expectedPrimary, adding its primary yield and
         * byproduct keys to the builder maps. Each expanded slot must hold exactly one exemplar of
         * amount one with a prepared, exact, crafted key, no returned items, no remainder and a
         * positive multiplier, or the build declines.
         */
        Recipe recipe(IPatternDetails pattern, AEKey expectedPrimary, List<AEKey> ancestors,
                boolean primaryChain) {
            step();
            // Depth past 64 ancestors declines instead of recursing further.
            if (ancestors.size() > 64) throw new Decline();
            var outputs = VmPatternOutputs.inspect(pattern);
            // A pattern whose primary output is another key cannot stand for this node.
            if (!outputs.primary().equals(expectedPrimary)) throw new Decline();
            for (var entry : outputs.amounts().entrySet()) {
                var produced = entry.getValue();
                if (entry.getKey().equals(expectedPrimary)) {
                    // Keep the largest yield seen for the target.
                    yields.merge(entry.getKey(), produced, BigInteger::max);
                } else secondary.add(entry.getKey());
            }
            var accepted = new ArrayList<Input>();
            var slots = pattern.getInputs();
            for (var slot : slots) {
                step();
                if (!(slot instanceof PatternCompiler.DetachedInput input)) throw new Decline();
                var possible = slot.getPossibleInputs();
                if (possible.length != 1 || possible[0].amount() != 1) throw new Decline();
                var key = possible[0].what();
                if (!input.isCandidatePrepared(key) || !key.equals(input.exactKey()) ||
                        !key.equals(input.craftedKey()) || input.mayReturnItems() ||
                        slot.getRemainingKey(key) != null) throw new Decline();
                var multiplier = PatternCompiler.inputMultiplier(slot);
                // Reject non-positive multipliers and inputs that repeat an ancestor.
                if (multiplier.signum() <= 0 || ancestors.contains(key)) throw new Decline();
                // Recorded for emittable inputs too, so compile can check them against byproducts.
                inputs.add(key);
                var child = input.emittable()
                        ? new Node(key, true, List.of())
                        : node(key, ancestors, primaryChain);
                accepted.add(new Input(child, multiplier));
                // Off the primary chain only the first slot is expanded; inputCount still counts
                // every slot.
                if (!primaryChain) break;
            }
            // Requirements are checked over all slots separately, so an accepted recipe can still
            // carry null requirements.
            return new Recipe(slots.length, List.copyOf(accepted), requirements(slots));
        }

        /**
         * Lists each slot's key and multiplier, or returns null as soon as a slot is emittable,
         * returns items, is not an exact single exemplar of amount one, or has a non-positive
         * multiplier.
         */
        private List<Requirement> requirements(IPatternDetails.IInput[] slots) {
            var requirements = new ArrayList<Requirement>();
            for (var slot : slots) {
                step();
                if (!(slot instanceof PatternCompiler.DetachedInput exact) || exact.exactKey() == null
                        || exact.emittable() || exact.mayReturnItems()) return null;
                var possible = slot.getPossibleInputs();
                var key = exact.exactKey();
                if (possible.length != 1 || possible[0].amount() != 1 ||
                        !key.equals(possible[0].what()) || !key.equals(exact.craftedKey()) ||
                        !exact.isCandidatePrepared(key) || slot.getRemainingKey(key) != null) return null;
                var multiplier = PatternCompiler.inputMultiplier(slot);
                if (multiplier.signum() <= 0) return null;
                requirements.add(new Requirement(key, multiplier));
            }
            return List.copyOf(requirements);
        }

        /**
         * Returns the node for a key under these ancestors, building it once per Path. Resolver
         * patterns that output or consume an ancestor are dropped; the first remaining pattern
         * continues the primary chain when this node is on it, and the rest become non-primary
         * recipes.
         */
        Node node(AEKey key, List<AEKey> ancestors, boolean primaryChain) {
            var path = new Path(key, List.copyOf(ancestors), primaryChain);
            var existing = nodes.get(path);
            if (existing != null) return existing;
            step();
            var recipes = new ArrayList<Recipe>();
            var childAncestors = new ArrayList<>(ancestors);
            childAncestors.add(key);
            // Skip patterns that produce or consume an ancestor.
            var options = resolver.apply(key).stream().filter(pattern ->
                    !conflicts(pattern, ancestors)).toList();
            // Along the primary chain every visit of a key must see the same sources.
            if (primaryChain) {
                var previous = selected.putIfAbsent(key, options);
                // Lists are compared by identity and order, so a reordered or rebuilt list for the
                // same key declines.
                if (previous != null && (previous.size() != options.size() ||
                        IntStream.range(0, previous.size())
                                .anyMatch(index -> previous.get(index) != options.get(index)))) throw new Decline();
            }
            for (var pattern : options) {
                // Only the first option can inherit the primary-chain flag, because recipes is
                // still empty when it is built.
                recipes.add(recipe(pattern, key, childAncestors, primaryChain && recipes.isEmpty()));
            }
            var node = new Node(key, false, List.copyOf(recipes));
            nodes.put(path, node);
            if (recipes.size() > 1) {
                // Only nodes with a real choice of source become alternatives.
                alternatives.add(node);
            }
            return node;
        }

        /**
         * Collects, for a recipe and the first recipe of each crafted input below it, every key
         * reached and the keys crafted on the way, cached by recipe identity. E.g. inputs A made
         * from B and C made from A set sharedIntermediates, since A is an intermediate of the
         * first and reached by the second; inputs A made from B and a plain B do not.
         */
        Dependencies independent(Recipe recipe) {
            var cached = dependencies.get(recipe);
            if (cached != null) return cached;
            step();
            var all = new HashSet<AEKey>();
            var intermediates = new HashSet<AEKey>();
            for (var input : recipe.inputs) {
                var child = input.node;
                var childAll = new HashSet<AEKey>();
                childAll.add(child.key);
                var childIntermediates = new HashSet<AEKey>();
                // Emittable leaves and keys with no patterns count as reached but not as
                // intermediates.
                if (!child.recipes.isEmpty()) {
                    var childDependencies = independent(child.recipes.getFirst());
                    childAll.addAll(childDependencies.all);
                    childIntermediates.addAll(childDependencies.intermediates);
                    childIntermediates.add(child.key);
                }
                if (!Collections.disjoint(intermediates, childAll) ||
                        !Collections.disjoint(all, childIntermediates)) sharedIntermediates = true;
                all.addAll(childAll);
                intermediates.addAll(childIntermediates);
            }
            var result = new Dependencies(Set.copyOf(all), Set.copyOf(intermediates));
            dependencies.put(recipe, result);
            return result;
        }

        /**
         * True when any output of the pattern, or the first exemplar of any of its slots, equals
         * an ancestor key.
         */
        private static boolean conflicts(IPatternDetails pattern, List<AEKey> ancestors) {
            for (var ancestor : ancestors) {
                for (var output : pattern.getOutputs()) if (ancestor.equals(output.what())) return true;
                for (var input : pattern.getInputs()) if (ancestor.equals(input.getPossibleInputs()[0].what())) return true;
            }
            return false;
        }
    }
}
