package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The whole-order analyses of one execution, over the catalog its root reaches. The planning
 * context turns order allocation on only when that catalog is prepared and failure-free. Each
 * analysis gives the plan that the step-by-step rules give, or nothing.
 */
final class VmOrderAllocation {
    private static final BigInteger ZERO = BigInteger.ZERO;
    private static final BigInteger ONE = BigInteger.ONE;

    private final CraftingVM vm;
    private final PatternCompiler.Request request;
    private final AEKey root;
    private final Map<AEKey, BigInteger> stock;
    private final VmStockGuard.Builder guard;
    private final Map<AEKey, List<IPatternDetails>> catalog = new LinkedHashMap<>();
    private KeyCounter stocked;

    VmOrderAllocation(CraftingVM vm, PatternCompiler.Request request, VmSimulationState state,
            VmStockGuard.Builder guard) {
        this.vm = vm;
        this.request = request;
        this.root = request.root();
        this.guard = guard;
        stock = new LinkedHashMap<>(state.amounts());
        // The root starts at zero, as in every pass.
        stock.put(root, ZERO);
        var pending = new ArrayDeque<AEKey>(List.of(root));
        while (!pending.isEmpty()) {
            vm.step();
            var key = pending.removeFirst();
            if (catalog.containsKey(key)) continue;
            var patterns = vm.patterns(key);
            catalog.put(key, patterns);
            for (var pattern : patterns) {
                for (var input : pattern.getInputs()) {
                    if (input instanceof PatternCompiler.DetachedInput detached) pending.add(detached.craftedKey());
                    for (var template : input.getPossibleInputs()) pending.add(template.what());
                }
            }
        }
    }

    private BigInteger amount(AEKey key) {
        return stock.getOrDefault(key, ZERO);
    }

    private static boolean sameFamily(AEKey a, AEKey b) {
        return a.getType().equals(b.getType()) && a.getPrimaryKey().equals(b.getPrimaryKey());
    }

    private BigInteger familyStock(AEKey template) {
        var total = ZERO;
        for (var entry : stock.entrySet()) {
            if (entry.getValue().signum() > 0 && sameFamily(template, entry.getKey())) total = total.add(entry.getValue());
        }
        return total;
    }

    /** True when no key of the template's family but the given one is stocked; the guard keeps that so. */
    private boolean emptyFamily(AEKey template, AEKey except) {
        if (stocked == null) stocked = VmInstructionExecution.present(stock);
        for (var entry : stock.entrySet()) {
            if (!entry.getKey().equals(except) && sameFamily(template, entry.getKey())) {
                guard.positive(entry.getKey(), entry.getValue());
                if (entry.getValue().signum() > 0) return false;
            }
        }
        guard.domain(template, stocked);
        return true;
    }

    /**
     * A chain of single-input patterns whose keys hold no stock, planned at once for the
     * simulation: the final demand is missing.
     */
    VmCraftingPlan linear() {
        if (vm.emits(root)) return null;
        var chain = VmLinearDemand.compile(root, catalog, vm::step);
        if (chain == null) return null;
        for (var key : chain.dependencies) {
            guard.positive(key, amount(key));
            if (amount(key).signum() > 0) return null;
        }
        for (var template : chain.fuzzy) if (!emptyFamily(template, null)) return null;
        var effect = chain.emptyEffect(request.amount(), vm::step);
        var crafts = new LinkedHashMap<IPatternDetails, BigInteger>();
        var multiple = false;
        for (int i = 0; i < chain.steps.size(); i++) {
            var sources = chain.steps.get(i).sources();
            crafts.merge(sources.getFirst().pattern(), effect.times().get(i), BigInteger::add);
            multiple |= sources.size() > 1;
        }
        vm.allocated("linear=" + chain.steps.size());
        return new VmCraftingPlan(crafts, new VmCraftingPlan.Output(root, request.amount()),
                new VmCraftingPlan.Items(Map.of()), new VmCraftingPlan.Items(Map.of()),
                new VmCraftingPlan.Items(Map.of(chain.steps.getLast().input(), effect.missing())),
                effect.bytes().ceiling(), multiple, null);
    }

    /**
     * The exact per-batch demand of the root's first pattern and its exact subtree, for a request
     * that is a whole number of the program's period and whose leaves the stock covers; in a
     * simulation, leaves no pattern makes may be missing.
     */
    VmCraftingPlan demand(boolean simulate) {
        if (vm.emits(root)) return null;
        var route = vm.route(root, List.of());
        if (route.isEmpty()) return null;
        var compiler = simulate ? new VmDemandProgram.Compiler(catalog, vm::step, true)
                : new VmDemandProgram.Compiler(catalog, null, vm::step).equivalentSources();
        var original = compiler.getExpanded(route.getFirst(), key -> false);
        if (original == null) return null;
        var program = compiler.stocked(original, key -> {
            guard.positive(key, amount(key));
            return amount(key).signum() > 0;
        });
        // A simulation first crafts for real through every alternative, which the program does not model.
        if (program == null || simulate && (route.size() > 1 || !program.alternatives.isEmpty())
                || !Collections.disjoint(program.intermediates, program.leaves.keySet())
                || !clear(program, List.of(root))) return null;
        var perBatch = program.outputs.get(root);
        if (perBatch == null) return null;
        var batches = request.amount().multiply(perBatch.denominator()).divideAndRemainder(perBatch.numerator());
        if (batches[1].signum() != 0 || batches[0].remainder(program.period).signum() != 0) return null;
        var times = batches[0];
        for (var template : program.fuzzy) if (!emptyFamily(template, template)) return null;
        var used = new LinkedHashMap<AEKey, BigInteger>();
        var emitted = new LinkedHashMap<AEKey, BigInteger>();
        var missing = new LinkedHashMap<AEKey, BigInteger>();
        for (var entry : program.leaves.entrySet()) {
            var key = entry.getKey();
            var need = program.needs.get(key).scale(times);
            var available = amount(key);
            guard.read(key, available, need, false);
            var taken = need.min(available);
            var shortage = need.subtract(taken);
            if (taken.signum() > 0) used.put(key, taken);
            if (shortage.signum() == 0) continue;
            if (!entry.getValue().unit().equals(ONE)) return null;
            if (entry.getValue().emit()) emitted.put(key, shortage);
            else if (simulate && catalog.getOrDefault(key, List.of()).isEmpty()) missing.put(key, shortage);
            else return null;
        }
        var crafts = new LinkedHashMap<IPatternDetails, BigInteger>();
        program.crafts.forEach((pattern, ratio) -> crafts.put(pattern, ratio.scale(times)));
        vm.allocated("demand=" + times);
        return new VmCraftingPlan(crafts, new VmCraftingPlan.Output(root, request.amount()),
                new VmCraftingPlan.Items(used), new VmCraftingPlan.Items(emitted), new VmCraftingPlan.Items(missing),
                program.bytes.multiply(times).ceiling(), route.size() > 1 || !program.alternatives.isEmpty(), null);
    }

    /** True when no pattern the subtree could choose for an intermediate touches its ancestors. */
    private boolean clear(VmDemandProgram program, List<AEKey> path) {
        var inputs = program.pattern.getInputs();
        for (int slot = 0; slot < inputs.length; slot++) {
            var child = program.children.get(slot);
            if (child == null) continue;
            var key = ((PatternCompiler.DetachedInput) inputs[slot]).craftedKey();
            for (var choice : catalog.getOrDefault(key, List.of())) {
                if (VmInstructionExecution.conflicts(choice, path)) return false;
            }
            var next = new ArrayList<>(path);
            next.add(key);
            if (!clear(child, next)) return false;
        }
        return true;
    }

    /**
     * True when the stock's families cannot reach the root, or prices prove the stock worth less
     * than the request: the all-or-nothing pass would fail.
     */
    boolean cannotSupply() {
        if (vm.emits(root)) return false;
        var positive = stock.entrySet().stream().filter(entry -> entry.getValue().signum() > 0)
                .map(Map.Entry::getKey).toList();
        var graph = VmSupplyReachability.compile(catalog.values(), vm::step);
        if (graph != null && graph.unreachable(graph.query(root, graph.seeds(positive), vm::step), vm::step)) {
            return skipped("unreachable");
        }
        if (VmSupplyPotential.proves(catalog, stock, root, request.amount(), Map.of(),
                Map.of(root, request.amount()), vm::step)) return skipped("potential");
        return false;
    }

    /** The decision rests on the whole stock, so no guard of single reads can keep it. */
    private boolean skipped(String reason) {
        guard.unsupported();
        vm.allocated("exactPass=" + reason);
        return true;
    }

    /** One more than the most the root's patterns can make from the stock: the craft-less search stays below it. */
    BigInteger craftLessLimit() {
        var amount = request.amount();
        var bound = VmSupplyUpperBound.compile(catalog, vm::step);
        if (bound == null) return amount;
        var version = VmSupplyUpperBound.version();
        var total = ZERO;
        for (var pattern : vm.route(root, List.of())) {
            var output = vm.outputs(pattern).amount(root);
            var runs = bound.limit(pattern, version, this::amount, this::familyStock,
                    PatternCompiler.ceilDiv(amount, output), vm::step);
            if (runs == null) return amount;
            total = total.add(runs.multiply(output));
        }
        if (total.compareTo(amount) >= 0) return amount;
        guard.unsupported();
        vm.allocated("craftLessBound=" + total);
        return total.add(ONE);
    }
}
