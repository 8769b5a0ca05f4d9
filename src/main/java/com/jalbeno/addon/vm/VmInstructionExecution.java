package com.jalbeno.addon.vm;

import appeng.api.config.FuzzyMode;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One pass of the VM over concrete amounts. It applies the rules that VmFormulaProgram.Builder
 * states symbolically: stock first, fuzzy inputs by whole units, remainders back after the call,
 * emitters, then the key's patterns that touch no ancestor, each call on a trial state.
 */
final class VmInstructionExecution {
    private static final BigInteger ZERO = BigInteger.ZERO;
    private static final BigInteger ONE = BigInteger.ONE;

    /** A key's patterns are filtered against the ancestors of the request that needs them. */
    record RouteKey(AEKey key, List<AEKey> ancestors) {}

    /** The patterns of a key that touch no ancestor, in the resolver's order. */
    record Route(List<IPatternDetails> patterns) {
        int weight() {
            return patterns.size() + 1;
        }
    }

    /** Thrown when a shortage cannot be covered outside simulation. */
    static final class Missing extends RuntimeException {
        Missing() {
            super(null, null, false, false);
        }
    }

    private record Family(Object type, Object primary) {
        static Family of(AEKey key) {
            return new Family(key.getType(), key.getPrimaryKey());
        }
    }

    /** Stock, results and lows of one trial; a child state is a delta over its parent. */
    private static final class State {
        final VmJournalMap<AEKey, BigInteger> stock;
        final Map<AEKey, BigInteger> lows;
        final Map<AEKey, BigInteger> missing;
        final Map<AEKey, BigInteger> emitted;
        final Map<IPatternDetails, BigInteger> crafts;
        final State parent;
        VmByteCost bytes;

        State(Map<AEKey, BigInteger> initial) {
            stock = new VmJournalMap<>(new LinkedHashMap<>(initial));
            lows = new HashMap<>();
            missing = new LinkedHashMap<>();
            emitted = new LinkedHashMap<>();
            crafts = new LinkedHashMap<>();
            parent = null;
            bytes = VmByteCost.ZERO;
        }

        State(State parent) {
            stock = new VmJournalMap<>(new VmBranchMap<>(parent.stock));
            lows = new VmBranchMap<>(parent.lows);
            missing = new VmBranchMap<>(parent.missing);
            emitted = new VmBranchMap<>(parent.emitted);
            crafts = new VmBranchMap<>(parent.crafts);
            this.parent = parent;
            bytes = parent.bytes;
        }

        void commit() {
            stock.commit();
            ((VmBranchMap<AEKey, BigInteger>) lows).commit();
            ((VmBranchMap<AEKey, BigInteger>) missing).commit();
            ((VmBranchMap<AEKey, BigInteger>) emitted).commit();
            ((VmBranchMap<IPatternDetails, BigInteger>) crafts).commit();
            parent.bytes = bytes;
        }
    }

    private final CraftingVM vm;
    private final Map<AEKey, BigInteger> initial;
    private final AEKey root;
    private final VmStockGuard.Builder guard;
    private final VmBranchProfile profile;
    private final Map<Family, Set<AEKey>> families = new HashMap<>();
    private KeyCounter stocked;
    private State state;
    private boolean simulate;
    private boolean multiplePaths;

    VmInstructionExecution(CraftingVM vm, Map<AEKey, BigInteger> initial, AEKey root, boolean simulate,
            VmStockGuard.Builder guard, VmBranchProfile profile) {
        this.vm = vm;
        this.root = root;
        this.guard = guard;
        this.profile = profile;
        var start = new LinkedHashMap<>(initial);
        // The root starts at zero: a request crafts its amount even when some is stored.
        start.put(root, ZERO);
        this.initial = start;
        this.simulate = simulate;
        state = new State(start);
        start.keySet().forEach(this::index);
    }

    /** Produces the amount of the root and takes it as the final output; null when it is missing. */
    VmCraftingPlan run(BigInteger amount) {
        try {
            request(root, amount, vm.emits(root), List.of());
        } catch (Missing missing) {
            return null;
        }
        var used = new LinkedHashMap<AEKey, BigInteger>();
        initial.forEach((key, start) -> {
            var drawn = start.subtract(state.lows.getOrDefault(key, start));
            if (drawn.signum() > 0) used.put(key, drawn);
        });
        return new VmCraftingPlan(state.crafts, new VmCraftingPlan.Output(root, amount),
                new VmCraftingPlan.Items(used), new VmCraftingPlan.Items(state.emitted),
                new VmCraftingPlan.Items(state.missing), state.bytes.ceiling(), multiplePaths, null);
    }

    private BigInteger amount(AEKey key) {
        return state.stock.getOrDefault(key, ZERO);
    }

    private void set(AEKey key, BigInteger value) {
        state.stock.put(key, value);
        index(key);
        lower(key, value);
    }

    private void add(AEKey key, BigInteger amount) {
        set(key, amount(key).add(amount));
    }

    /** Keeps the lowest amount each initially stocked key reaches; used items are drawn down to it. */
    private void lower(AEKey key, BigInteger value) {
        var start = initial.get(key);
        if (start != null && start.signum() > 0
                && value.compareTo(state.lows.getOrDefault(key, start)) < 0) state.lows.put(key, value);
    }

    /** The keys stocked at the start, which fix the members of each fuzzy domain. */
    private KeyCounter stocked() {
        if (stocked == null) stocked = present(initial);
        return stocked;
    }

    /** The stocked keys of a snapshot, as the stock guard records fuzzy domains from them. */
    static KeyCounter present(Map<AEKey, BigInteger> amounts) {
        var result = new KeyCounter();
        amounts.forEach((key, amount) -> {
            if (amount.signum() > 0 && amount.bitLength() < 64) result.add(key, amount.longValue());
        });
        return result;
    }

    private void index(AEKey key) {
        families.computeIfAbsent(Family.of(key), ignored -> new LinkedHashSet<>()).add(key);
    }

    /** Adds times calls of pattern; what the inputs return and the outputs come after all slots. */
    private void process(IPatternDetails pattern, BigInteger times, AEKey target, List<AEKey> ancestors) {
        vm.instruction();
        var path = new ArrayList<>(ancestors);
        path.add(target);
        var returns = new LinkedHashMap<AEKey, BigInteger>();
        for (var rawInput : pattern.getInputs()) {
            var input = (PatternCompiler.DetachedInput) rawInput;
            var stacks = input.getPossibleInputs();
            var unit = BigInteger.valueOf(stacks[0].amount());
            var count = PatternCompiler.inputMultiplier(input).multiply(times);
            var key = input.craftedKey();
            state.bytes = state.bytes.add(VmByteCost.forStack(count.multiply(unit),
                    key.getType().getAmountPerByte()));
            if (input.exactKey() == null) {
                var remaining = count;
                for (var stack : stacks) {
                    if (remaining.signum() == 0) break;
                    var stackUnit = BigInteger.valueOf(stack.amount());
                    while (remaining.signum() > 0) {
                        vm.step();
                        var selected = select(input, stack.what(), stackUnit);
                        if (selected == null) break;
                        var taken = takeUnits(selected, stackUnit, remaining);
                        returned(input, selected, taken, returns);
                        remaining = remaining.subtract(taken);
                    }
                }
                if (remaining.signum() > 0) {
                    returned(input, key, remaining, returns);
                    produce(key, remaining.multiply(unit), input.emittable(), path);
                }
                continue;
            }
            if (unit.equals(ONE)) request(key, count, input.emittable(), path);
            else {
                var taken = takeUnits(key, unit, count);
                if (taken.compareTo(count) < 0) {
                    produce(key, count.subtract(taken).multiply(unit), input.emittable(), path);
                }
            }
        }
        returns.forEach((key, amount) -> {
            add(key, amount);
            state.bytes = state.bytes.add(VmByteCost.forStack(amount, key.getType().getAmountPerByte()));
        });
        vm.outputs(pattern).amounts().forEach((key, amount) -> add(key, amount.multiply(times)));
        state.crafts.merge(pattern, times, BigInteger::add);
        state.bytes = state.bytes.add(new VmByteCost(times, ONE));
    }

    /** Takes whole units, up to count, and returns how many were taken. */
    private BigInteger takeUnits(AEKey key, BigInteger unit, BigInteger count) {
        guard.read(key, amount(key), unit.multiply(count), false);
        var taken = amount(key).divide(unit).min(count);
        set(key, amount(key).subtract(taken.multiply(unit)));
        return taken;
    }

    /**
     * One worn item that serves call after call follows its finite-use law, which also keeps the
     * facts of the keys it wears into.
     */
    private void returned(PatternCompiler.DetachedInput input, AEKey candidate, BigInteger count,
            Map<AEKey, BigInteger> returns) {
        var facts = vm.inputFacts();
        var law = count.equals(ONE) && input.mayReturnItems() ? facts.finite(input, candidate) : null;
        var returned = law != null ? facts.after(input, law, ONE) : facts.returned(input, candidate);
        if (returned != null) returns.merge(returned, count, BigInteger::add);
    }

    /** The first key of the template's family, in fuzzy order, that holds a unit and is valid. */
    private AEKey select(PatternCompiler.DetachedInput input, AEKey template, BigInteger unit) {
        var index = new KeyCounter();
        index.add(template, 1);
        for (var key : families.getOrDefault(Family.of(template), Set.of())) index.add(key, 1);
        guard.domain(template, stocked());
        for (var candidate : index.findFuzzy(template, FuzzyMode.IGNORE_ALL)) {
            vm.step();
            var key = candidate.getKey();
            if (amount(key).compareTo(unit) < 0) {
                guard.read(key, amount(key), unit, true);
                continue;
            }
            if (!vm.inputFacts().valid(input, key)) continue;
            guard.read(key, amount(key), unit, false);
            return key;
        }
        return null;
    }

    /** Stock first; the rest is produced. */
    private void request(AEKey key, BigInteger count, boolean emittable, List<AEKey> ancestors) {
        var value = amount(key);
        guard.read(key, value, count, false);
        if (value.compareTo(count) >= 0) {
            set(key, value.subtract(count));
            return;
        }
        set(key, ZERO);
        produce(key, count.subtract(value), emittable, ancestors);
    }

    /**
     * Covers the shortage by emitting it or by crafting it through the key's patterns that touch no
     * ancestor. What remains is missing in simulation and fails the pass otherwise.
     */
    private void produce(AEKey key, BigInteger shortage, boolean emittable, List<AEKey> ancestors) {
        if (emittable) {
            state.emitted.merge(key, shortage, BigInteger::add);
            return;
        }
        profile.request(key);
        var patterns = vm.route(key, ancestors);
        if (patterns.size() > 1) multiplePaths = true;
        if (!simulate && vm.orderAllocation() && unfunded(key, ancestors)) throw new Missing();
        // With several alternatives, a simulation first crafts for real across all of them and
        // then lets the first alternative cover whatever is left.
        if (simulate && patterns.size() > 1) {
            simulate = false;
            try {
                shortage = craft(key, shortage, ancestors, patterns, true);
            } finally {
                simulate = true;
            }
            if (shortage.signum() > 0) shortage = craft(key, shortage, ancestors, patterns.subList(0, 1), true);
        } else shortage = craft(key, shortage, ancestors, patterns, patterns.size() > 1);
        if (shortage.signum() == 0) return;
        if (!simulate) throw new Missing();
        state.missing.merge(key, shortage, BigInteger::add);
    }

    /**
     * True when a zero-supply proof holds at the current stock: the key has none and every
     * producer's first input is unfunded, so each call would fail. Its multiple flag still marks
     * the alternatives those calls would have met.
     */
    private boolean unfunded(AEKey key, List<AEKey> ancestors) {
        var proof = vm.zeroSupply().get(key, Set.copyOf(ancestors));
        if (proof == null) return false;
        for (var bound : proof.guards.entrySet()) {
            if (amount(bound.getKey()).compareTo(bound.getValue()) >= 0) return false;
        }
        for (var template : proof.domains) {
            for (var member : families.getOrDefault(Family.of(template), Set.of())) {
                if (amount(member).signum() > 0) return false;
            }
        }
        proof.guards.forEach((guarded, required) -> guard.read(guarded, amount(guarded), required, true));
        for (var template : proof.domains) {
            guard.domain(template, stocked());
            families.getOrDefault(Family.of(template), Set.of()).forEach(member -> guard.positive(member, ZERO));
        }
        multiplePaths |= proof.multiple;
        return true;
    }

    /**
     * Covers the shortage with each pattern in turn and returns what is left. With first or a
     * repeated pattern, calls are made one at a time, except where a batch or a region of the
     * same calls can run at once; otherwise all needed calls are made at once.
     */
    private BigInteger craft(AEKey key, BigInteger shortage, List<AEKey> ancestors,
            List<IPatternDetails> patterns, boolean first) {
        for (var pattern : patterns) {
            while (shortage.signum() > 0) {
                vm.step();
                var output = vm.outputs(pattern).amount(key);
                var single = first || repeated(pattern);
                if (single && shortage.compareTo(output.multiply(BigInteger.TWO)) >= 0) {
                    var delivered = batch(pattern, key, shortage, ancestors);
                    if (delivered.signum() == 0) delivered = region(pattern, key, shortage, output, ancestors);
                    if (delivered.signum() > 0) {
                        shortage = shortage.subtract(delivered);
                        continue;
                    }
                }
                var times = single ? ONE : PatternCompiler.ceilDiv(shortage, output);
                if (!trial(pattern, times, key, ancestors)) break;
                shortage = shortage.subtract(deliver(key, output.multiply(times), shortage));
            }
            if (shortage.signum() == 0) return shortage;
        }
        return shortage;
    }

    /** Takes what the calls made of the key, up to the shortage, and returns that amount. */
    private BigInteger deliver(AEKey key, BigInteger made, BigInteger shortage) {
        var delivered = made.min(shortage);
        set(key, amount(key).subtract(delivered));
        return delivered;
    }

    /**
     * Runs the funded calls of an exact subtree with one producer per key at once; zero when it
     * does not compile, touches an ancestor, or covers fewer than two calls.
     */
    private BigInteger batch(IPatternDetails pattern, AEKey key, BigInteger shortage, List<AEKey> ancestors) {
        var program = vm.batches().compile(pattern, key, vm::patterns, candidate -> {
            guard.positive(candidate, amount(candidate));
            return amount(candidate).signum() > 0;
        }, vm::step);
        var path = new ArrayList<>(ancestors);
        path.add(key);
        if (program == null || program.crafts.keySet().stream().anyMatch(craft -> conflicts(craft, path))) {
            return ZERO;
        }
        var limit = PatternCompiler.ceilDiv(shortage, program.output);
        var repetitions = limit;
        for (var transfer : program.transfers.entrySet()) {
            guard.exact(transfer.getKey());
            if (transfer.getValue().emit()) continue;
            var usable = program.usableStock(transfer.getKey(), amount(transfer.getKey()));
            repetitions = repetitions.min(transfer.getValue().funded(usable, limit));
        }
        if (repetitions.compareTo(BigInteger.TWO) < 0) {
            profile.record(pattern, key, VmBranchProfile.BOUNDARY);
            return ZERO;
        }
        for (var entry : program.transfers.entrySet()) {
            var transferKey = entry.getKey();
            var transfer = entry.getValue();
            var amount = amount(transferKey);
            var usable = program.usableStock(transferKey, amount);
            var rest = amount.subtract(usable);
            // Only an emitted key can fall short of a funded repetition; the shortage is emitted.
            var emitted = transfer.shortage(usable, repetitions);
            if (emitted.signum() > 0) state.emitted.merge(transferKey, emitted, BigInteger::add);
            // The lowest amount comes right after the first or the last repetition draws its inputs.
            var lastStart = usable.add(transfer.produced().subtract(transfer.consumed())
                    .multiply(repetitions.subtract(ONE)));
            lower(transferKey, usable.min(lastStart).subtract(transfer.consumed()).max(ZERO).add(rest));
            set(transferKey, transfer.after(usable, repetitions).add(rest));
        }
        var calls = repetitions;
        program.crafts.forEach((craft, count) -> state.crafts.merge(craft, count.multiply(calls), BigInteger::add));
        state.bytes = state.bytes.add(program.bytes.multiply(repetitions));
        add(key, program.output.multiply(repetitions));
        vm.aggregated(repetitions);
        profile.record(pattern, key, VmBranchProfile.APPLIED);
        return deliver(key, program.output.multiply(repetitions), shortage);
    }

    /**
     * Applies a region of one-at-a-time calls summarised by the formula compiler at the current
     * stock; zero when it declines or covers no more than one call.
     */
    private BigInteger region(IPatternDetails pattern, AEKey key, BigInteger shortage, BigInteger output,
            List<AEKey> ancestors) {
        var compiler = vm.formulas();
        var work = vm.work();
        var program = compiler.compile(pattern, key, state.stock, ancestors, simulate, shortage);
        profile.probed(vm.work() - work);
        if (program == null) {
            if (compiler.lastDecline.equals("work-limit")) profile.quotaFailed();
            profile.rejected(key, compiler.lastDecline);
            return ZERO;
        }
        var times = program.repetitions(this::amount, shortage.divide(program.output));
        var delivered = program.output.multiply(times);
        if (delivered.compareTo(output) <= 0) {
            profile.record(pattern, key, VmBranchProfile.BOUNDARY);
            return ZERO;
        }
        for (var guarded : List.of(program.guards.keySet(), program.missing.keySet(), program.emitted.keySet())) {
            guarded.forEach(guard::exact);
        }
        program.domains.forEach(template -> guard.domain(template, stocked()));
        program.lows.keySet().forEach(low -> lower(low, program.minimum(low, amount(low), times)));
        program.missing.forEach((missingKey, quantity) -> merge(state.missing, missingKey,
                program.total(missingKey, quantity, times).at(amount(missingKey))));
        program.emitted.forEach((emittedKey, quantity) -> merge(state.emitted, emittedKey,
                program.total(emittedKey, quantity, times).at(amount(emittedKey))));
        var after = new LinkedHashMap<AEKey, BigInteger>();
        program.stock.keySet().forEach(moved -> after.put(moved, program.movement(moved, times).at(amount(moved))));
        after.forEach(this::set);
        program.crafts.forEach((craft, count) -> state.crafts.merge(craft, count.multiply(times), BigInteger::add));
        state.bytes = state.bytes.add(program.bytes.multiply(times));
        multiplePaths |= alternatives(program.call);
        vm.aggregated(program.crafts.getOrDefault(pattern, ONE).multiply(times));
        profile.record(pattern, key, VmBranchProfile.APPLIED);
        return delivered;
    }

    private static void merge(Map<AEKey, BigInteger> target, AEKey key, BigInteger amount) {
        if (amount.signum() > 0) target.merge(key, amount, BigInteger::add);
    }

    /** True when some call of the tree had several patterns to choose from. */
    private static boolean alternatives(VmFormulaProgram.Call call) {
        for (var children : call.children.values()) {
            if (children.size() > 1) return true;
            for (var child : children) if (alternatives(child)) return true;
        }
        return false;
    }

    /** Runs the calls on a child state, committed on success and dropped when something is missing. */
    private boolean trial(IPatternDetails pattern, BigInteger times, AEKey target, List<AEKey> ancestors) {
        var parent = state;
        state = new State(parent);
        vm.trial();
        profile.record(pattern, target, VmBranchProfile.TRIAL);
        try {
            process(pattern, times, target, ancestors);
        } catch (Missing missing) {
            state = parent;
            profile.record(pattern, target, VmBranchProfile.REJECTED);
            return false;
        }
        vm.committed(state.stock.changedEntries());
        state.commit();
        state = parent;
        return true;
    }

    /** True when an input may return items or consume an output, so calls go one at a time. */
    private static boolean repeated(IPatternDetails pattern) {
        for (var rawInput : pattern.getInputs()) {
            var input = (PatternCompiler.DetachedInput) rawInput;
            if (input.mayReturnItems()) return true;
            for (var output : pattern.getOutputs()) if (input.mayConsumeOutput(output.what())) return true;
        }
        return false;
    }

    /** A pattern whose outputs or first possible inputs include an ancestor would feed back into the chain. */
    static boolean conflicts(IPatternDetails pattern, List<AEKey> ancestors) {
        for (var ancestor : ancestors) {
            for (var output : pattern.getOutputs()) if (ancestor.equals(output.what())) return true;
            for (var input : pattern.getInputs()) {
                if (ancestor.equals(input.getPossibleInputs()[0].what())) return true;
            }
        }
        return false;
    }
}
