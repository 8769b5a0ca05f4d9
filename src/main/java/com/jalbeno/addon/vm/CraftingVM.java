/*
 * Plans a single request over one stock snapshot and holds the state its passes share. execute
 * builds one stock guard and one branch profile. plan then tries optional order-allocation
 * shortcuts, an exact pass, a binary search when crafting less, and finally a simulate pass. Each
 * pass is a fresh VmInstructionExecution that calls back into step, instruction, route and the
 * caches here. Counters and caches are never reset, so they add up across passes and across
 * repeated execute calls. The setters are read during execution, so they belong before execute.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

/**
 * Plans one request over a stock snapshot: an all-or-nothing pass first; when something is
 * missing, either the largest amount that needs nothing missing (craft less) or a pass that
 * records the missing items.
 */
public final class CraftingVM {
    /** Work units between two progress reports. */
    private static final long PROGRESS_INTERVAL = 4096;

    private final Object owner;
    private final Function<AEKey, IPatternDetails> resolver;
    /**
     * Null means each key has only the resolver's single pattern, as patterns shows.
     */
    private Function<AEKey, List<IPatternDetails>> allPatterns;
    private boolean orderAllocation;
    private Predicate<AEKey> emitters = key -> false;
    private LongConsumer progress = work -> {};
    private Runnable checkpoint = () -> {};
    private final VmRouteCache routes = new VmRouteCache();
    private final VmInputFacts inputFacts = new VmInputFacts();
    /**
     * Keyed by identity, so two equal but distinct pattern objects are inspected separately.
     */
    private final Map<IPatternDetails, VmPatternOutputs> outputs = new IdentityHashMap<>();
    private final VmBatchProgram.Cache batches = new VmBatchProgram.Cache();
    private VmFormulaProgram.Compiler formulas;
    private VmZeroSupply zeroSupply;
    /**
     * Grows by one comma-led entry per allocated call and is never cleared.
     */
    private String allocationStatus = "";
    private String pass = "not-started";
    private long stateCopies;
    private long branchTrials;
    private long branchEntries;
    private long aggregatedBlocks;
    private long instructions;
    private long work;
    private long skippedIterations;

    public CraftingVM(Object owner, Function<AEKey, IPatternDetails> resolver) {
        this.owner = owner;
        this.resolver = resolver;
    }

    public void setAllPatternsResolver(Function<AEKey, List<IPatternDetails>> allPatterns) {
        this.allPatterns = allPatterns;
    }

    public void setOrderAllocation(boolean enabled) {
        orderAllocation = enabled;
    }

    public void setEmitterResolver(Predicate<AEKey> emitters) {
        this.emitters = emitters;
    }

    public void setProgressListener(LongConsumer progress) {
        this.progress = progress;
    }

    /** Runs at every step; it cancels the execution by throwing. */
    public void setCheckpoint(Runnable checkpoint) {
        this.checkpoint = checkpoint;
    }

    /**
     * The plan carries a guard built from every stock read of every pass: a later stock that it
     * accepts gives the same plan.
     */
    public VmCraftingPlan execute(PatternCompiler.Request request, VmSimulationState state, boolean craftLess) {
        // The builder starts from the snapshot's amounts, the root, and whether the snapshot is
        // complete; every run below adds its reads to it.
        var guard = new VmStockGuard.Builder(state.amounts(), request.root(), state.complete());
        var profile = new VmBranchProfile();
        try {
            return plan(request, state, craftLess, guard, profile).guarded(guard.finish());
        } finally {
            // Because this is in finally, the profile and the final work count are reported even
            // when the checkpoint throws to cancel.
            profile.report();
            progress.accept(work);
        }
    }

    private VmCraftingPlan plan(PatternCompiler.Request request, VmSimulationState state, boolean craftLess,
            VmStockGuard.Builder guard, VmBranchProfile profile) {
        var allocation = orderAllocation ? new VmOrderAllocation(this, request, state, guard) : null;
        pass = "exact";
        if (allocation != null) {
            // A non-null demand plan is returned as is; null falls through to the exact pass.
            var demand = allocation.demand(false);
            if (demand != null) return demand;
        }
        // With the order's catalog known, a root the stock provably cannot supply skips the
        // all-or-nothing pass.
        var plan = allocation != null && allocation.cannotSupply() ? null
                : run(request, request.amount(), state, false, guard, profile);
        // run returns null when the amount cannot be planned from stock without missing items, and
        // the craft-less search below relies on this.
        if (plan != null) return plan;
        if (craftLess) {
            pass = "craft-less";
            // low always plans (zero needs nothing) and high never does.
            var low = BigInteger.ZERO;
            var high = allocation == null ? request.amount() : allocation.craftLessLimit();
            VmCraftingPlan best = null;
            // Take 16 requested and no allocation: 8 plans so low becomes 8, 12 fails so high
            // becomes 12, 10 plans, and 11 fails. The loop stops with low at 10 and best holding
            // the plan for 10. A request of 1 never enters the loop and leaves best null.
            while (high.subtract(low).compareTo(BigInteger.ONE) > 0) {
                var middle = low.add(high).shiftRight(1);
                var candidate = run(request, middle, state, false, guard, profile);
                if (candidate == null) high = middle;
                else {
                    low = middle;
                    best = candidate;
                }
            }
            // best stays null only when no tried amount above zero could be planned, and then the
            // simulate pass follows.
            if (best != null) return best;
        }
        pass = "simulate";
        if (allocation != null) {
            var shortcut = allocation.linear();
            // linear goes first; demand(true) is tried only when linear yields nothing.
            if (shortcut == null) shortcut = allocation.demand(true);
            if (shortcut != null) return shortcut;
        }
        return run(request, request.amount(), state, true, guard, profile);
    }

    private VmCraftingPlan run(PatternCompiler.Request request, BigInteger amount, VmSimulationState state,
            boolean simulate, VmStockGuard.Builder guard, VmBranchProfile profile) {
        // Each run gets its own execution but shares this VM's caches and counters.
        return new VmInstructionExecution(this, state.amounts(), request.root(), simulate, guard, profile)
                .run(amount);
    }

    public String planningStatus() {
        var status = "pass=" + pass + ",orderAllocation=" + orderAllocation + ",routes=" + routes.size()
                + ",routeMembers=" + routes.retainedMembers();
        status += allocationStatus;
        if (zeroSupply != null) status += ",zeroSupply={" + zeroSupply.diagnostics() + "}";
        if (formulas == null) return status;
        return status + ",lastDecline=" + formulas.lastDecline + ",suffixPowers=" + formulas.suffixPowers
                + ",directDemands=" + formulas.directDemands;
    }

    public long stateCopies() {
        return stateCopies;
    }

    public long branchTrials() {
        return branchTrials;
    }

    public long branchEntries() {
        return branchEntries;
    }

    public long aggregatedBlocks() {
        return aggregatedBlocks;
    }

    public long instructions() {
        return instructions;
    }

    public long work() {
        return work;
    }

    public long skippedIterations() {
        return skippedIterations;
    }

    void step() {
        checkpoint.run();
        // The checkpoint runs before counting, so a cancelled run throws without advancing work.
        // Progress fires at work 4096, 8192 and so on.
        if (++work % PROGRESS_INTERVAL == 0) progress.accept(work);
    }

    void instruction() {
        step();
        instructions++;
    }

    /** One batch or region applied in place of the given number of one-at-a-time calls. */
    void aggregated(BigInteger skipped) {
        aggregatedBlocks++;
        // The clamp keeps a count above Long.MAX_VALUE from being truncated to its low bits by
        // longValue.
        skippedIterations += skipped.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    void trial() {
        stateCopies++;
        branchTrials++;
    }

    void committed(long entries) {
        branchEntries += entries;
    }

    boolean emits(AEKey key) {
        return emitters.test(key);
    }

    VmInputFacts inputFacts() {
        return inputFacts;
    }

    boolean orderAllocation() {
        return orderAllocation;
    }

    /** What an order-allocation analysis decided, for the planning status. */
    void allocated(String decision) {
        allocationStatus += "," + decision;
    }

    VmZeroSupply zeroSupply() {
        // Built once. It reads patterns through this VM on each call, but the emitters predicate
        // is captured here, so a later setEmitterResolver does not reach it.
        if (zeroSupply == null) zeroSupply = new VmZeroSupply(this::patterns, emitters, this::step);
        return zeroSupply;
    }

    VmBatchProgram.Cache batches() {
        return batches;
    }

    VmFormulaProgram.Compiler formulas() {
        if (formulas == null) formulas = new VmFormulaProgram.Compiler(this::patterns, this::step, inputFacts);
        return formulas;
    }

    VmPatternOutputs outputs(IPatternDetails pattern) {
        return outputs.computeIfAbsent(pattern, VmPatternOutputs::inspect);
    }

    /** Every pattern of the key; the resolver's first pattern without an all-patterns resolver. */
    List<IPatternDetails> patterns(AEKey key) {
        if (allPatterns != null) return allPatterns.apply(key);
        var first = resolver.apply(key);
        // A resolver that returns null gives an empty list, so the key has no pattern to craft it.
        return first == null ? List.of() : List.of(first);
    }

    /** The key's patterns that touch no ancestor. */
    List<IPatternDetails> route(AEKey key, List<AEKey> ancestors) {
        // Ancestors are copied so that a caller changing its list later cannot alter a cached key.
        var routeKey = new VmInstructionExecution.RouteKey(key, List.copyOf(ancestors));
        var known = routes.get(routeKey);
        if (known != null) return known.patterns();
        var route = new VmInstructionExecution.Route(patterns(key).stream()
                .filter(pattern -> !VmInstructionExecution.conflicts(pattern, ancestors)).toList());
        // The filtered list is cached per key and ancestor list, so later lookups skip the
        // conflict scan.
        routes.put(routeKey, route);
        return route.patterns();
    }
}
