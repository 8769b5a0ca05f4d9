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
    private Function<AEKey, List<IPatternDetails>> allPatterns;
    private boolean orderAllocation;
    private Predicate<AEKey> emitters = key -> false;
    private LongConsumer progress = work -> {};
    private Runnable checkpoint = () -> {};
    private final VmRouteCache routes = new VmRouteCache();
    private final VmInputFacts inputFacts = new VmInputFacts();
    private final Map<IPatternDetails, VmPatternOutputs> outputs = new IdentityHashMap<>();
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

    public VmCraftingPlan execute(PatternCompiler.Request request, VmSimulationState state, boolean craftLess) {
        try {
            pass = "exact";
            var plan = run(request, request.amount(), state, false);
            if (plan != null) return plan;
            if (craftLess) {
                pass = "craft-less";
                // low always plans (zero needs nothing) and high never does.
                var low = BigInteger.ZERO;
                var high = request.amount();
                VmCraftingPlan best = null;
                while (high.subtract(low).compareTo(BigInteger.ONE) > 0) {
                    var middle = low.add(high).shiftRight(1);
                    var candidate = run(request, middle, state, false);
                    if (candidate == null) high = middle;
                    else {
                        low = middle;
                        best = candidate;
                    }
                }
                if (best != null) return best;
            }
            pass = "simulate";
            return run(request, request.amount(), state, true);
        } finally {
            progress.accept(work);
        }
    }

    private VmCraftingPlan run(PatternCompiler.Request request, BigInteger amount, VmSimulationState state,
            boolean simulate) {
        return new VmInstructionExecution(this, state.amounts(), request.root(), simulate).run(amount);
    }

    public String planningStatus() {
        return "pass=" + pass + ",orderAllocation=" + orderAllocation + ",routes=" + routes.size()
                + ",routeMembers=" + routes.retainedMembers();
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
        if (++work % PROGRESS_INTERVAL == 0) progress.accept(work);
    }

    void instruction() {
        step();
        instructions++;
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

    VmPatternOutputs outputs(IPatternDetails pattern) {
        return outputs.computeIfAbsent(pattern, VmPatternOutputs::inspect);
    }

    /** The key's patterns that touch no ancestor; the resolver's first pattern without an all-patterns resolver. */
    List<IPatternDetails> route(AEKey key, List<AEKey> ancestors) {
        var routeKey = new VmInstructionExecution.RouteKey(key, List.copyOf(ancestors));
        var known = routes.get(routeKey);
        if (known != null) return known.patterns();
        List<IPatternDetails> patterns;
        if (allPatterns != null) patterns = allPatterns.apply(key);
        else {
            var first = resolver.apply(key);
            patterns = first == null ? List.of() : List.of(first);
        }
        var route = new VmInstructionExecution.Route(patterns.stream()
                .filter(pattern -> !VmInstructionExecution.conflicts(pattern, ancestors)).toList());
        routes.put(routeKey, route);
        return route.patterns();
    }
}
