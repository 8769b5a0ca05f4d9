/*
 * Builds, for one crafting pattern and target key, a program whose effects on every key are affine
 * functions of that key's starting stock, together with the guard ranges in which those functions
 * hold. The Compiler drives a Builder through process, request, produce and craft to expand one
 * run of the pattern symbolically. It caches single-run intervals and larger repeatable regions,
 * and chains phases with Builder.append until the combined program can be repeated from the
 * initial stock. A finished program's repetitions method then says how often it may be applied to
 * concrete amounts. Every step in one outermost compile call draws on a shared work counter.
 * Unsupported aborts a region, and Missing marks an unfundable craft outside simulation.
 */
package com.jalbeno.addon.vm;

import appeng.api.config.FuzzyMode;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Compiles one bounded VM region into affine formulas over the initial stock. */
final class VmFormulaProgram {

    private static final BigInteger ZERO = BigInteger.ZERO;
    private static final BigInteger ONE = BigInteger.ONE;

    /**
     * Per-key stock after one application, as a function of that key's amount before it. A key
     * absent from the map is left unchanged, which is why readers default to Linear.ID.
     */
    final Map<AEKey, Linear> stock;
    /**
     * Shortages left uncovered while simulating, each a function of the key's starting amount and
     * summed over the whole application.
     */
    final Map<AEKey, Linear> missing;
    /**
     * Demand on emittable inputs, recorded in the same form as missing instead of being crafted.
     */
    final Map<AEKey, Linear> emitted;
    /**
     * Ranges on each key's starting amount inside which every recorded formula and selection
     * holds. Outside them the program must not be applied.
     */
    final Map<AEKey, Bounds> guards;
    /**
     * Lowest stock levels reached per key, with at most one form per slope (see Builder.low).
     * minimum evaluates them at the first and last repetition.
     */
    final Map<AEKey, List<Linear>> lows;
    /**
     * Runs of each pattern per application, summed over every phase appended into this program.
     */
    final Map<IPatternDetails, BigInteger> crafts;
    final VmByteCost bytes;
    /**
     * Amount of the target delivered by one application; callers divide remaining demand by it to
     * bound repetitions.
     */
    final BigInteger output;
    final Call call;
    final Set<AEKey> domains;
    /**
     * Family selections made while building. Their templates form domains, and a non-empty domains
     * makes cached reuse require the exact same set of stock keys.
     */
    private final List<Builder.Lookup> lookups;

    /**
     * Affine map x -> a*x + b over exact integers. Builder.set only stores stock forms with a of 0
     * (a constant result) or 1, while shortage forms built in request may carry a of -1.
     */
    record Linear(BigInteger a, BigInteger b) {
        static final Linear ID = new Linear(ONE, VmFormulaProgram.ZERO);
        static final Linear ZERO = new Linear(VmFormulaProgram.ZERO, VmFormulaProgram.ZERO);

        BigInteger at(BigInteger x) { return a.multiply(x).add(b); }
        Linear plus(BigInteger x) { return new Linear(a, b.add(x)); }
        Linear plus(Linear x) { return new Linear(a.add(x.a), b.add(x.b)); }
        Linear scale(BigInteger n) { return new Linear(a.multiply(n), b.multiply(n)); }
        /**
         * Composition this(x(y)). For example, this = (1, 3) and x = (1, -2) give (1, 1), that is
         * (y - 2) + 3.
         */
        Linear of(Linear x) { return new Linear(a.multiply(x.a), a.multiply(x.b).add(b)); }
    }

    /** Closed bounds; a {@code null} max means unbounded. */
    record Bounds(BigInteger min, BigInteger max) {
        /**
         * The lower ends take the larger value and the upper ends the smaller non-null one. An
         * empty result throws Unsupported; for example, [5, 8] with [9, unbounded] yields 9 > 8.
         */
        Bounds intersect(Bounds other) {
            var lo = min.max(other.min);
            var hi = max == null ? other.max : other.max == null ? max : max.min(other.max);
            if (hi != null && lo.compareTo(hi) > 0) throw new Unsupported();
            return new Bounds(lo, hi);
        }

        /**
         * Membership test used both on concrete amounts and on the constant part of stock forms.
         */
        boolean contains(BigInteger x) {
            return x.compareTo(min) >= 0 && (max == null || x.compareTo(max) <= 0);
        }
    }

    /** Tree of the pattern choices made for each input slot. */
    static final class Call {
        final IPatternDetails pattern;
        boolean entered;
        final Map<Integer, List<Call>> children = new LinkedHashMap<>();
        Call(IPatternDetails pattern) { this.pattern = pattern; }

        /**
         * A deep copy, so that later merges into the result never touch this tree.
         */
        Call copy() {
            var result = new Call(pattern);
            result.entered = entered;
            children.forEach((slot, alternatives) ->
                result.children.put(slot, alternatives.stream().map(Call::copy).toList()));
            return result;
        }

        /**
         * Folds a second exploration of the same pattern into this one. The entered flags are
         * combined with OR, and per slot each incoming child is matched by pattern identity and
         * merged recursively. Unmatched children are appended as copies. Differing patterns throw
         * Unsupported.
         */
        void merge(Call other) {
            if (pattern != other.pattern) throw new Unsupported();
            entered |= other.entered;
            other.children.forEach((slot, incoming) -> {
                var alternatives = new ArrayList<>(children.getOrDefault(slot, List.of()));
                for (var child : incoming) {
                    var existing = alternatives.stream()
                        .filter(candidate -> candidate.pattern == child.pattern)
                        .findFirst();
                    if (existing.isPresent()) existing.get().merge(child);
                    else alternatives.add(child.copy());
                }
                children.put(slot, alternatives);
            });
        }
    }

    /**
     * Snapshots a builder into immutable maps, so later mutation of the builder cannot change the
     * program. Each lows list is copied separately and each lookup through Lookup.copy. domains
     * collects the distinct lookup templates.
     */
    private VmFormulaProgram(Builder builder, BigInteger output, Call call) {
        this.stock = Map.copyOf(builder.stock);
        this.missing = Map.copyOf(builder.missing);
        this.emitted = Map.copyOf(builder.emitted);
        this.guards = Map.copyOf(builder.guards);
        this.crafts = Map.copyOf(builder.crafts);
        this.bytes = builder.bytes;
        var copiedLows = new LinkedHashMap<AEKey, List<Linear>>();
        builder.lows.forEach((key, forms) -> copiedLows.put(key, List.copyOf(forms)));
        this.lows = Map.copyOf(copiedLows);
        this.output = output;
        this.call = call.copy();
        this.lookups = builder.lookups.stream().map(Builder.Lookup::copy).toList();
        this.domains = Set.copyOf(builder.lookups.stream().map(lookup -> lookup.template).toList());
    }

    /**
     * Counts how many back-to-back applications keep every guarded key inside its bound, starting
     * from the concrete amounts given by available and capped at limit. If any starting amount
     * already falls outside its bound, the result is zero.
     */
    BigInteger repetitions(Function<AEKey, BigInteger> available, BigInteger limit) {
        for (var entry : guards.entrySet()) {
            var x = available.apply(entry.getKey());
            var bound = entry.getValue();
            if (!bound.contains(x)) return ZERO;
            var move = stock.getOrDefault(entry.getKey(), Linear.ID);
            // A constant result leaves the key at move.b after the first application, so a second
            // application is only allowed if move.b is itself inside the bound.
            if (move.a.signum() == 0) {
                if (!bound.contains(move.b)) limit = limit.min(ONE);
            } else if (move.b.signum() > 0 && bound.max != null) {
                // Application k starts at x + k*b. For example, with max 10, x 4 and b 3 the floor
                // of 6/3 plus one gives 3 applications, starting at 4, 7 and 10.
                limit = limit.min(bound.max.subtract(x).divide(move.b).add(ONE));
            } else if (move.b.signum() < 0) {
                // Falling stock gives the mirror case. For example, with min 2, x 9 and b -3 the
                // floor of 7/3 plus one gives 3 applications, starting at 9, 6 and 3.
                limit = limit.min(x.subtract(bound.min).divide(move.b.negate()).add(ONE));
            }
        }
        // A negative limit passed in is clamped to zero.
        return limit.max(ZERO);
    }

    /**
     * Net stock form after times applications: a constant form is unchanged, otherwise the
     * per-application shift is multiplied by times.
     */
    Linear movement(AEKey key, BigInteger times) {
        var x = stock.getOrDefault(key, Linear.ID);
        return x.a.signum() == 0 ? x : new Linear(ONE, x.b.multiply(times));
    }

    /**
     * True when the key's stock shifts by a fixed amount per application, its missing and emitted
     * totals do not depend on its starting amount, and every recorded low has slope one.
     */
    boolean constantDelta(AEKey key) {
        return stock.getOrDefault(key, Linear.ID).a.equals(ONE)
            && missing.getOrDefault(key, Linear.ZERO).a.signum() == 0
            && emitted.getOrDefault(key, Linear.ZERO).a.signum() == 0
            && lows.getOrDefault(key, List.of()).stream().allMatch(low -> low.a.equals(ONE));
    }

    /**
     * Size estimate used against the compiler's cache budgets. It counts map entries, low forms,
     * lookup entries and call-tree nodes.
     */
    private int cacheWeight() {
        long weight = (long) stock.size() + guards.size() + missing.size()
            + emitted.size() + crafts.size();
        for (var forms : lows.values()) weight += 1L + forms.size();
        for (var lookup : lookups) weight += 1L + lookup.at.size() + lookup.known.size();
        var pending = new ArrayDeque<Call>();
        pending.add(call);
        // The breadth-first walk stops once the weight passes the cap, so very large call trees
        // are not fully visited. The clipped result, 65,537, fits in an int and exceeds every
        // budget the caches accept.
        while (!pending.isEmpty() && weight <= 65_536L) {
            var current = pending.removeFirst();
            weight++;
            for (var alternatives : current.children.values()) pending.addAll(alternatives);
        }
        return (int) Math.min(65_537L, weight);
    }

    /**
     * Sum of a per-application quantity over times applications, with each term evaluated at that
     * application's starting value of key. The result is expressed in terms of the first start.
     */
    Linear total(AEKey key, Linear quantity, BigInteger times) {
        var move = stock.getOrDefault(key, Linear.ID);
        // Under a constant move, the first application starts at x and the rest start at move.b,
        // giving a*x + b*times + a*move.b*(times - 1).
        if (move.a.signum() == 0) {
            return new Linear(quantity.a,
                quantity.b.multiply(times).add(quantity.a.multiply(move.b).multiply(times.subtract(ONE))));
        }
        // Under a shift, starts are x, x+b and so on, and the sum adds a*b*t(t-1)/2. For example,
        // quantity (1, 0), b 2 and times 3 give x + (x+2) + (x+4) = 3x + 6.
        return quantity.scale(times).plus(quantity.a.multiply(move.b)
            .multiply(times.multiply(times.subtract(ONE)).divide(BigInteger.TWO)));
    }

    /**
     * Smallest stock level any recorded low reaches across times applications from initial. Lows
     * are linear in the start value, so only the first and last starts are checked.
     */
    BigInteger minimum(AEKey key, BigInteger initial, BigInteger times) {
        var best = initial;
        var move = stock.getOrDefault(key, Linear.ID);
        var last = move.a.signum() == 0 ? move.b : initial.add(move.b.multiply(times.subtract(ONE)));
        for (var low : lows.getOrDefault(key, List.of())) {
            best = best.min(low.at(initial));
            if (times.compareTo(ONE) > 0) best = best.min(low.at(last));
        }
        return best;
    }

    /**
     * Compiles repeatable regions for a pattern and target, preferring a certified fixed route
     * solved directly. Otherwise it chains single-run intervals and multi-phase regions. It caches
     * pattern outputs, fixed routes, failure cuts, intervals and regions by pattern identity, each
     * under entry-count and weight caps. lastDecline records why the most recent compile stopped.
     */
    static final class Compiler {

        private final Function<AEKey, List<IPatternDetails>> resolver;
        private final Runnable checkpoint;
        private final VmInputFacts inputFacts;
        /**
         * Output amounts per pattern, computed once by VmPatternOutputs.inspect and keyed by
         * identity.
         */
        private final Map<IPatternDetails, VmPatternOutputs> outputs = new IdentityHashMap<>();
        private record FixedRoute(VmDemandProgram program, VmMissingProgram proof) {}
        /**
         * Fixed routes per pattern. A null value is cached too, so fixedRoute can tell a known
         * failure from an unseen pattern.
         */
        private final Map<IPatternDetails, FixedRoute> fixedPrograms = new IdentityHashMap<>();
        private final Map<IPatternDetails, List<VmMissingProgram.FailureCut>> failureInputs = new IdentityHashMap<>();
        /**
         * Total number of cached failure cuts, kept at or below 8,192.
         */
        private int failureInputWeight;
        private record Interval(AEKey target, List<AEKey> ancestors, boolean simulate,
            Set<AEKey> keys, VmFormulaProgram program) {}
        /**
         * Single-run programs built by interval, at most 64 entries with total weight 32,768.
         */
        private final Map<IPatternDetails, List<Interval>> intervals = new IdentityHashMap<>();
        /**
         * Multi-phase programs delivering more than one run's output, at most 64 entries with
         * total weight 65,536.
         */
        private final Map<IPatternDetails, List<Interval>> regions = new IdentityHashMap<>();
        private int intervalCount;
        private int intervalWeight;
        private int regionCount;
        private int regionWeight;
        private int work;
        private int compilationDepth;
        /**
         * Reason for the last return from compileRegion. It is reset to phase-limit at the start
         * of each outermost compile.
         */
        String lastDecline = "none";
        long suffixPowers;
        long directDemands;

        Compiler(Function<AEKey, List<IPatternDetails>> resolver, Runnable checkpoint) {
            this(resolver, checkpoint, new VmInputFacts());
        }

        Compiler(Function<AEKey, List<IPatternDetails>> resolver, Runnable checkpoint,
            VmInputFacts inputFacts) {
            this.resolver = resolver;
            this.checkpoint = checkpoint;
            this.inputFacts = inputFacts;
        }

        /**
         * Every unit of compilation work passes through here. It runs the caller's checkpoint and
         * aborts with reason work-limit once the shared counter passes 32,768.
         */
        private void step() {
            checkpoint.run();
            if (++work > 32_768) throw new Unsupported("work-limit");
        }

        private VmPatternOutputs outputs(IPatternDetails pattern) {
            return outputs.computeIfAbsent(pattern, VmPatternOutputs::inspect);
        }

        /**
         * Failure cuts are cached only while fewer than 256 patterns are stored and the new list
         * fits the remaining weight. A result that does not fit is still returned, only not kept.
         */
        private List<VmMissingProgram.FailureCut> failureInputs(IPatternDetails pattern) {
            var cached = failureInputs.get(pattern);
            if (cached != null) return cached;
            var result = VmMissingProgram.failureCuts(pattern, resolver, this::step);
            if (failureInputs.size() < 256 && result.size() <= 8_192 - failureInputWeight) {
                failureInputs.put(pattern, result);
                failureInputWeight += result.size();
            }
            return result;
        }

        /**
         * The work counter and lastDecline are reset only at depth zero. Nested compiles started
         * from Builder.craft therefore share the outer call's budget and leave the depth counter
         * balanced even when they throw.
         */
        VmFormulaProgram compile(IPatternDetails pattern, AEKey target,
            Map<AEKey, BigInteger> initial, List<AEKey> ancestors, boolean simulate,
            BigInteger demand) {
            if (compilationDepth++ == 0) {
                work = 0;
                lastDecline = "phase-limit";
            }
            try {
                return compileRegion(pattern, target, initial, ancestors, simulate, demand);
            } finally {
                compilationDepth--;
            }
        }

        /**
         * Returns a program delivering a multiple of the pattern's output toward demand, or null.
         * The first route is a certified fixed route solved in a single process call. The second
         * is a loop of phases, each appending a single-run interval, optionally repeated, until
         * the accumulated program can be repeated from the initial stock.
         */
        private VmFormulaProgram compileRegion(IPatternDetails pattern, AEKey target,
            Map<AEKey, BigInteger> initial, List<AEKey> ancestors, boolean simulate,
            BigInteger demand) {
            // Chains deeper than 64 ancestors, and patterns with any input not in detached form,
            // are declined immediately without recording a reason.
            if (ancestors.size() > 64) return null;
            for (var rawInput : pattern.getInputs()) {
                if (!(rawInput instanceof PatternCompiler.DetachedInput)) return null;
            }

            var b = new Builder(this, initial, simulate);
            var call = new Call(pattern);
            // Patterns that do not produce the target cannot help, so they yield null.
            var output = outputs(pattern).amount(target);
            if (output.signum() <= 0) return null;
            var fixed = fixedRoute(pattern, target, ancestors);
            // A certificate exists only when the fixed route's proof accepts the current initial
            // amounts. Its entries become guards in directDemand.
            var certificate = fixed == null ? null : fixed.proof.certify(
                key -> initial.getOrDefault(key, ZERO), this::step);
            if (certificate != null) {
                try {
                    // Upper bound on runs: enough to cover demand, for example demand 10 with
                    // output 4 gives 3.
                    var high = PatternCompiler.ceilDiv(demand, output);
                    // Outside simulation, the call is capped at the count the current stock can fund.
                    if (!simulate) {
                        high = fundedUpper(fixed.program, high, initial);
                        if (high.signum() == 0) {
                            lastDecline = "unfunded-bound";
                            return null;
                        }
                    }
                    // The demand is first tried at the full bound, clipped so no more than high
                    // runs are requested.
                    var result = directDemand(pattern, target, initial, ancestors, simulate,
                        demand.min(high.multiply(output)), certificate);
                    // Binary search for the largest funded run count. low always holds a count
                    // that compiled (or zero) and high one that did not; for example, with high 8
                    // it tries 4, then 6 or 2, until they are adjacent.
                    if (result == null && !simulate) {
                        var low = ZERO;
                        while (high.subtract(low).compareTo(ONE) > 0) {
                            var middle = low.add(high).shiftRight(1);
                            var candidate = directDemand(pattern, target, initial, ancestors, false,
                                middle.multiply(output), certificate);
                            if (candidate == null) high = middle;
                            else {
                                low = middle;
                                result = candidate;
                            }
                        }
                    }
                    if (result != null) {
                        directDemands++;
                        lastDecline = "direct-demand";
                        return result;
                    }
                } catch (Unsupported ignored) {
                    // Fall back to general interval materialization without changing the demand.
                }
            }
            // Phase loop state: deliveredTotal is the target amount delivered so far,
            // regularPrefix the latest program worth returning if a later phase fails, and drained
            // the keys already seen falling from positive to zero.
            var deliveredTotal = ZERO;
            VmFormulaProgram regularPrefix = null;
            Tail suffix = null;
            var drained = new HashSet<AEKey>();

            try {
                // A phase starts only while one more run's output still fits within demand, and at
                // most 256 phases run.
                for (var attempt = 0;
                     attempt < 256 && deliveredTotal.add(output).compareTo(demand) <= 0;
                     attempt++) {
                    // Concrete amounts at the start of this phase, obtained by evaluating the
                    // accumulated forms on the initial stock.
                    var attemptInitial = new VmBranchMap<AEKey, BigInteger>(initial, true);
                    b.stock.forEach((key, quantity) ->
                        attemptInitial.put(key, b.at(key, quantity)));
                    // From the second phase on, a separate builder records the phases since the
                    // last suffix power so that they can be repeated as one program.
                    if (attempt > 0 && suffix == null) {
                        suffix = new Tail(new Builder(this, attemptInitial, simulate), new Call(pattern));
                    }
                    // The interval is compiled to deliver exactly one run's output. It is then
                    // repeated as often as its guards allow within the remaining need.
                    var interval = interval(pattern, target, attemptInitial, ancestors, simulate, output, demand.subtract(deliveredTotal));
                    var need = demand.subtract(deliveredTotal);
                    var times = interval.repetitions(key ->
                        attemptInitial.getOrDefault(key, ZERO), need.divide(interval.output));
                    // An interval whose own guards reject the current stock cannot make progress,
                    // so the region is abandoned.
                    if (times.signum() <= 0) throw new Unsupported();
                    b.append(interval, times);
                    call.merge(interval.call);
                    deliveredTotal = deliveredTotal.add(interval.output.multiply(times));
                    if (suffix != null) suffix.append(interval, times);

                    var afterInterval = new VmBranchMap<AEKey, BigInteger>(initial, true);
                    b.stock.forEach((key, quantity) ->
                        afterInterval.put(key, b.at(key, quantity)));
                    // Once the tail holds two or more phases, it is tried as a single repeatable
                    // unit against the stock after this phase. On success it is cached as a
                    // region, appended, and a new tail begins in the next phase.
                    if (suffix != null && suffix.phases >= 2 && suffix.output.signum() > 0) {
                        suffix.builder.finishDomains();
                        var suffixProgram = new VmFormulaProgram(suffix.builder, suffix.output,
                            suffix.call);
                        var suffixTimes = suffixProgram.repetitions(key ->
                                afterInterval.getOrDefault(key, ZERO),
                            demand.subtract(deliveredTotal).divide(suffixProgram.output));
                        if (suffixTimes.signum() > 0) {
                            suffixPowers++;
                            rememberRegion(pattern, target, ancestors, simulate, afterInterval, suffixProgram);
                            b.append(suffixProgram, suffixTimes);
                            call.merge(suffixProgram.call);
                            deliveredTotal = deliveredTotal.add(suffixProgram.output.multiply(suffixTimes));
                            suffix = null;
                        }
                    }
                    // A key that this interval emptied starts a new tail the first time that
                    // happens. The tail's formulas were built while the key was positive and would
                    // not describe later phases.
                    for (var key : interval.stock.keySet()) {
                        if (attemptInitial.getOrDefault(key, ZERO).signum() > 0
                            && afterInterval.getOrDefault(key, ZERO).signum() == 0
                            && drained.add(key)) suffix = null;
                    }

                    // The whole accumulated program is tested for repetition from the initial
                    // stock, with limit demand / deliveredTotal. More than one repetition means it
                    // is returned as a repeatable region.
                    b.finishDomains();
                    var attemptProgram = new VmFormulaProgram(b, deliveredTotal, call);
                    var limit = demand.divide(deliveredTotal);
                    if (attemptProgram.repetitions(key -> initial.getOrDefault(key, ZERO), limit).compareTo(ONE) <= 0) {
                        // A prefix is kept for fallback only if it delivers more than one run's
                        // output.
                        if (deliveredTotal.compareTo(output) > 0) regularPrefix = attemptProgram;
                    } else {
                        rememberRegion(pattern, target, ancestors, simulate, initial, attemptProgram);
                        lastDecline = "repeatable";
                        return attemptProgram;
                    }
                }
            } catch (Unsupported | Missing declined) {
                lastDecline = declined instanceof Unsupported unsupported ? unsupported.reason : "missing";
                return regularPrefix;
            }

            // Reaching here means either the remaining demand is smaller than one output or the
            // 256-phase cap was hit.
            lastDecline = deliveredTotal.add(output).compareTo(demand) > 0
                ? "complete-prefix" : "phase-limit";
            return regularPrefix;
        }

        /** Accumulates the phases appended since the last suffix power. */
        private static final class Tail {
            final Builder builder;
            final Call call;
            BigInteger output = ZERO;
            int phases;

            Tail(Builder builder, Call call) {
                this.builder = builder;
                this.call = call;
            }

            void append(VmFormulaProgram interval, BigInteger times) {
                builder.append(interval, times);
                call.merge(interval.call);
                output = output.add(interval.output.multiply(times));
                phases++;
            }
        }

        /**
         * Caches a multi-phase program under the pattern, skipping programs no larger than one
         * run, programs over the entry or weight budget, and duplicates that match on target,
         * ancestors, simulate flag, output and guards. Programs with lookups also store the
         * state's key set, which reuse must match exactly.
         */
        private void rememberRegion(IPatternDetails pattern, AEKey target,
            List<AEKey> ancestors, boolean simulate, Map<AEKey, BigInteger> state,
            VmFormulaProgram program) {
            if (program.output.compareTo(outputs(pattern).amount(target)) <= 0) return;
            int weight = program.cacheWeight();
            if (regionCount >= 64 || weight > 65_536 - regionWeight) return;
            var retained = regions.computeIfAbsent(pattern, ignored -> new ArrayList<>());
            for (var entry : retained) {
                if (entry.target.equals(target) && entry.ancestors.equals(ancestors)
                    && entry.simulate == simulate
                    && entry.program.output.equals(program.output)
                    && entry.program.guards.equals(program.guards)) return;
            }
            retained.add(new Interval(target, List.copyOf(ancestors), simulate,
                program.domains.isEmpty() ? Set.of() : Set.copyOf(state.keySet()), program));
            regionCount++;
            regionWeight += weight;
        }

        /**
         * Finds or builds a program for one run of pattern toward target. The largest cached
         * region that fits remainingDemand and whose guards admit state wins. Next comes the first
         * cached single-run interval whose guards admit state. Otherwise a fresh single run is
         * compiled and cached if the budget allows.
         */
        private VmFormulaProgram interval(IPatternDetails pattern, AEKey target,
            Map<AEKey, BigInteger> state, List<AEKey> ancestors, boolean simulate,
            BigInteger demand, BigInteger remainingDemand) {
            VmFormulaProgram selected = null;
            for (var entry : regions.getOrDefault(pattern, List.of())) {
                step();
                var candidate = entry.program;
                // A region is skipped for a different simulate flag, target or ancestor chain, an
                // output above the remaining need, an output no larger than the current pick, or a
                // mismatched key set when it made family selections.
                if (entry.simulate != simulate || !entry.target.equals(target)
                    || !entry.ancestors.equals(ancestors)
                    || candidate.output.compareTo(remainingDemand) > 0
                    || selected != null
                    && candidate.output.compareTo(selected.output) <= 0
                    || !candidate.domains.isEmpty() && !entry.keys.equals(state.keySet())) continue;
                // A repetition limit of one just tests whether the guards admit the current
                // amounts.
                if (candidate.repetitions(key -> state.getOrDefault(key, ZERO),
                    ONE).signum() > 0) selected = candidate;
            }
            if (selected != null) return selected;

            for (var entry : intervals.getOrDefault(pattern, List.of())) {
                step();
                if (entry.simulate != simulate || !entry.target.equals(target)
                    || !entry.ancestors.equals(ancestors)) continue;
                var candidate = entry.program;
                if (!candidate.domains.isEmpty() && !entry.keys.equals(state.keySet())) continue;
                if (candidate.repetitions(key -> state.getOrDefault(key, ZERO),
                    ONE).signum() <= 0) continue;
                return candidate;
            }

            var b = new Builder(this, state, simulate);
            var call = new Call(pattern);
            // One run is expanded. takeFixed then removes demand units of the target from stock as
            // delivered, guarding that they are there.
            b.process(pattern, ONE, target, ancestors, call, 0);
            b.takeFixed(target, demand);
            b.finishDomains();
            var compiled = new VmFormulaProgram(b, demand, call);
            int weight = compiled.cacheWeight();
            if (intervalCount < 64 && intervalWeight + weight <= 32_768) {
                intervals.computeIfAbsent(pattern, ignored -> new ArrayList<>())
                    .add(new Interval(target, List.copyOf(ancestors), simulate,
                        compiled.domains.isEmpty() ? Set.of() : Set.copyOf(state.keySet()), compiled));
                intervalCount++;
                intervalWeight += weight;
            }
            return compiled;
        }

        /**
         * Compiles all required runs in one process call under the certificate's guards. Each
         * certified key's starting amount is bounded between zero and its certified value. Returns
         * null when a craft cannot be funded, while Unsupported propagates to compileRegion.
         */
        private VmFormulaProgram directDemand(IPatternDetails pattern, AEKey target,
            Map<AEKey, BigInteger> initial, List<AEKey> ancestors, boolean simulate,
            BigInteger demand, Map<AEKey, BigInteger> certificate) {
            step();
            var b = new Builder(this, initial, simulate);
            certificate.forEach((key, bound) -> b.guard(key, Linear.ID, ZERO, bound));
            var call = new Call(pattern);
            try {
                b.process(pattern, PatternCompiler.ceilDiv(demand, outputs(pattern).amount(target)),
                    target, ancestors, call, 0);
                b.takeFixed(target, demand);
                b.finishDomains();
                return new VmFormulaProgram(b, demand, call);
            } catch (Missing declined) {
                return null;
            }
        }

        /**
         * Estimates how many runs of a fixed-route program the initial stock can fund, at most
         * limit. For each non-emittable slot, the stock is topped up by whatever the child route
         * can fund for the slot's shortfall; the minimum over slots of funded / consumed is the
         * answer.
         */
        private BigInteger fundedUpper(VmDemandProgram program, BigInteger limit, Map<AEKey, BigInteger> initial) {
            step();
            var result = limit;
            var inputs = program.pattern.getInputs();
            for (int slot = 0; slot < inputs.length; slot++) {
                var input = (PatternCompiler.DetachedInput) inputs[slot];
                if (input.emittable()) continue;
                var key = input.exactKey();
                var consumed = PatternCompiler.inputMultiplier(input);
                var funded = initial.getOrDefault(key, ZERO);
                var child = program.children.get(slot);
                if (child != null) {
                    var childOutput = outputs(child.pattern).amount(key);
                    // For example, consuming 2 per run with limit 5 and stock 4 leaves a shortfall
                    // of 6. A child producing 3 is then asked for 2 runs, and if it funds both the
                    // slot reaches 10, or 5 runs.
                    var shortfall = consumed.multiply(limit).subtract(funded).max(ZERO);
                    funded = funded.add(childOutput.multiply(
                        fundedUpper(child, PatternCompiler.ceilDiv(shortfall, childOutput), initial)));
                }
                result = result.min(funded.divide(consumed));
            }
            return result;
        }

        /**
         * Returns the cached fixed route when its expansion avoids the ancestors and every leaf is a
         * unit input that is not stock-only.
         */
        private FixedRoute fixedRoute(IPatternDetails pattern, AEKey target, List<AEKey> ancestors) {
            // A pattern is compiled once. Later calls reuse the cached result, including a cached
            // null, while only the ancestor and leaf checks below are rerun.
            var result = fixedPrograms.get(pattern);
            if (!fixedPrograms.containsKey(pattern)) {
                var proof = VmMissingProgram.compile(pattern, target, List.of(), resolver, this::step);
                if (proof != null) {
                    var program = new VmDemandProgram.Compiler(new HashMap<>(),
                        proof::firstSource, this::step).getExpanded(pattern, key -> false);
                    if (program != null) result = new FixedRoute(program, proof);
                }
                if (fixedPrograms.size() < 256) fixedPrograms.put(pattern, result);
            }
            // A route whose dependencies include an ancestor would recurse into the chain being
            // built, so it is not used here.
            if (result == null || !Collections.disjoint(result.program.dependencies, ancestors)) {
                return null;
            }
            for (var leaf : result.program.leaves.values()) {
                if (!leaf.unit().equals(ONE) || leaf.stockOnly()) return null;
            }
            return result;
        }
    }

    /**
     * Mutable state for building one program: stock forms, guards, lows, lookups and totals. Its
     * compilation methods record how each value depends on the initial amounts. It also lazily
     * maintains a family index of keys sharing type and primary key, which fuzzy lookups search.
     */
    private static final class Builder {

        final Compiler compiler;
        final Map<AEKey, BigInteger> initial;
        boolean simulate;
        final Map<AEKey, Linear> stock = new LinkedHashMap<>();
        final Map<AEKey, Linear> missing = new LinkedHashMap<>();
        final Map<AEKey, Linear> emitted = new LinkedHashMap<>();
        final Map<AEKey, Bounds> guards = new LinkedHashMap<>();
        final Map<AEKey, List<Linear>> lows = new LinkedHashMap<>();
        final Map<IPatternDetails, BigInteger> crafts = new LinkedHashMap<>();
        final List<Lookup> lookups = new ArrayList<>();
        /**
         * Groups keys that share a type and primary key; fuzzy lookups search within one group.
         */
        private record Family(Object type, Object primary) {
            static Family of(AEKey key) { return new Family(key.getType(), key.getPrimaryKey()); }
        }
        final Map<Family, Set<AEKey>> families = new HashMap<>();
        /**
         * Whether families has been built yet. Until then, family builds it from the initial and
         * stock keys.
         */
        boolean indexed;
        VmByteCost bytes = VmByteCost.ZERO;

        /** Records a candidate lookup so that keys joining its family later can be guarded. */
        private static final class Lookup {
            final AEKey template;
            final Map<AEKey, Linear> at;
            /**
             * Keys already covered by guards for this lookup; finishDomains extends it as the
             * family grows.
             */
            Set<AEKey> known;
            /**
             * The family set last checked. finishDomains compares it by reference, which works
             * because index replaces a family's set instead of mutating it.
             */
            Set<AEKey> checkedFamily;
            AEKey selected;
            BigInteger unit = ONE;

            Lookup(AEKey template, Map<AEKey, Linear> at, Collection<AEKey> known) {
                this.template = template;
                this.at = Map.copyOf(at);
                this.known = Set.copyOf(known);
            }
            Lookup copy() {
                var result = new Lookup(template, at, known);
                result.selected = selected;
                result.unit = unit;
                result.checkedFamily = checkedFamily;
                return result;
            }
        }

        Builder(Compiler compiler, Map<AEKey, BigInteger> initial, boolean simulate) {
            this.compiler = compiler;
            this.initial = initial;
            this.simulate = simulate;
        }

        /**
         * Copy used for trial runs in craft: maps and low lists are copied, so the trial can be
         * discarded without affecting this builder.
         */
        Builder(Builder source) {
            this(source.compiler, source.initial, source.simulate);
            stock.putAll(source.stock);
            missing.putAll(source.missing);
            emitted.putAll(source.emitted);
            guards.putAll(source.guards);
            crafts.putAll(source.crafts);
            bytes = source.bytes;
            source.lows.forEach((key, forms) -> lows.put(key, new ArrayList<>(forms)));
            source.lookups.forEach(lookup -> lookups.add(lookup.copy()));
            copyIndex(source);
        }

        /**
         * Takes over a successful trial's state, replacing this builder's maps and the family
         * index with the trial's contents.
         */
        void adopt(Builder source) {
            stock.clear(); stock.putAll(source.stock);
            missing.clear(); missing.putAll(source.missing);
            emitted.clear(); emitted.putAll(source.emitted);
            guards.clear(); guards.putAll(source.guards);
            crafts.clear(); crafts.putAll(source.crafts);
            lows.clear(); lows.putAll(source.lows);
            bytes = source.bytes;
            lookups.clear(); lookups.addAll(source.lookups);
            copyIndex(source);
        }

        /**
         * Composes times applications of program onto this builder. Every part is re-expressed
         * through the stock forms held before the append, so stock is updated last.
         */
        void append(VmFormulaProgram program, BigInteger times) {
            var before = new LinkedHashMap<>(stock);
            for (var entry : program.guards.entrySet()) {
                var key = entry.getKey();
                var bound = entry.getValue();
                var move = program.stock.getOrDefault(key, Linear.ID);
                // Guards must hold at every start, not just the first, so the bound shrinks by the
                // total shift over the later starts. For example, bound [3, 10], shift 2 and times
                // 4 give drift 6 and a first start limited to [3, 4].
                var drift = move.a.signum() == 0 ? ZERO
                    : move.b.multiply(times.subtract(ONE));
                guard(key, value(key), bound.min.subtract(drift.min(ZERO)),
                    bound.max == null ? null : bound.max.subtract(drift.max(ZERO)));
                // With a constant move, later applications start at move.b, which must lie inside
                // the bound.
                if (times.compareTo(ONE) > 0 && move.a.signum() == 0
                    && !bound.contains(move.b)) throw new Unsupported();
            }
            program.missing.forEach((key, quantity) ->
                missing.merge(key, program.total(key, quantity, times).of(value(key)), Linear::plus));
            program.emitted.forEach((key, quantity) ->
                emitted.merge(key, program.total(key, quantity, times).of(value(key)), Linear::plus));
            // Each low form is recorded at the first and the last start, which bound it since it
            // is linear.
            program.lows.forEach((key, forms) -> {
                var start = value(key);
                var last = times.equals(ONE) ? start
                    : program.movement(key, times.subtract(ONE)).of(start);
                for (var form : forms) {
                    low(key, form.of(start));
                    low(key, form.of(last));
                }
            });
            // Re-express each inner lookup relative to this builder's stock before the append.
            for (var source : program.lookups) {
                var at = new LinkedHashMap<AEKey, Linear>();
                for (var key : family(source.template)) {
                    if (before.containsKey(key)) at.put(key, before.get(key));
                }
                source.at.forEach((key, offset) ->
                    at.put(key, offset.of(before.getOrDefault(key, Linear.ID))));
                var copy = new Lookup(source.template, at, source.known);
                copy.selected = source.selected;
                copy.unit = source.unit;
                lookups.add(copy);
            }
            // Stock forms are composed last, after guards, totals and lookups have used the
            // pre-append values.
            program.stock.forEach((key, move) ->
                set(key, program.movement(key, times).of(before.getOrDefault(key, Linear.ID))));
            program.crafts.forEach((pattern, count) ->
                crafts.merge(pattern, count.multiply(times), BigInteger::add));
            bytes = bytes.add(program.bytes.multiply(times));
        }

        Linear value(AEKey key) { return stock.getOrDefault(key, Linear.ID); }

        /**
         * Evaluates a form at this key's initial amount, treating an absent key as zero.
         */
        BigInteger at(AEKey key, Linear x) { return x.at(initial.getOrDefault(key, ZERO)); }

        BigInteger amount(AEKey key) { return at(key, value(key)); }

        /**
         * Turns a required range for a*x + b into a range on the key's initial amount x and
         * intersects it with any existing guard. A constant form is checked directly, and slopes
         * other than 1 and -1 throw Unsupported.
         */
        void guard(AEKey key, Linear x, BigInteger min, BigInteger max) {
            compiler.step();
            if (x.a.signum() == 0) {
                if (!new Bounds(min, max).contains(x.b)) throw new Unsupported();
                return;
            }
            // For slope -1 the range flips; for example, b 10 with required [2, 5] gives x in [5,
            // 8]. Lower ends are clipped at zero, since stock is never negative.
            var bound = x.a.equals(ONE) ? new Bounds(
                    min.subtract(x.b).max(ZERO), max == null ? null : max.subtract(x.b))
                : x.a.equals(ONE.negate()) ? new Bounds(
                    max == null ? ZERO : x.b.subtract(max).max(ZERO), x.b.subtract(min))
                    : null;
            if (bound == null) throw new Unsupported();
            guards.merge(key, bound, Bounds::intersect);
            // The merged guard must still admit the initial stock.
            if (!guards.get(key).contains(initial.getOrDefault(key, ZERO))) throw new Unsupported();
        }

        /**
         * For each slope only the form with the smallest offset is kept, since it is always the
         * lower one.
         */
        void low(AEKey key, Linear x) {
            var forms = lows.computeIfAbsent(key, ignored -> new ArrayList<>());
            for (int i = 0; i < forms.size(); i++) {
                if (forms.get(i).a.equals(x.a)) {
                    if (x.b.compareTo(forms.get(i).b) < 0) forms.set(i, x);
                    return;
                }
            }
            forms.add(x);
        }

        /**
         * Rejects a new key once 8,192 are tracked, slopes other than 0 or 1, and forms that
         * evaluate negative at the initial amounts. Every accepted form is also recorded as a low.
         */
        void set(AEKey key, Linear x) {
            if (stock.size() >= 8_192 && !stock.containsKey(key)) throw new Unsupported();
            if ((!x.a.equals(ONE) && !x.a.equals(ZERO)) || at(key, x).signum() < 0) {
                throw new Unsupported();
            }
            stock.put(key, x);
            if (indexed) index(key);
            low(key, x);
        }

        /**
         * Copy-on-write: a new unmodifiable set replaces the family's set. Sets shared with copied
         * builders are therefore never changed, and the identity check in finishDomains sees the
         * change.
         */
        private void index(AEKey key) {
            var family = Family.of(key);
            var current = families.getOrDefault(family, Set.of());
            if (current.contains(key)) return;
            var copy = new LinkedHashSet<>(current);
            copy.add(key);
            families.put(family, Collections.unmodifiableSet(copy));
        }

        /**
         * Builds the index on first use from the initial and stock keys. set keeps it current
         * afterwards.
         */
        private Set<AEKey> family(AEKey template) {
            if (!indexed) {
                var built = new HashMap<Family, Set<AEKey>>();
                for (var keys : List.of(initial.keySet(), stock.keySet())) {
                    for (var key : keys) {
                        built.computeIfAbsent(Family.of(key), ignored -> new LinkedHashSet<>()).add(key);
                    }
                }
                built.forEach((family, keys) -> families.put(family, Collections.unmodifiableSet(keys)));
                indexed = true;
            }
            return families.getOrDefault(Family.of(template), Set.of());
        }

        private void copyIndex(Builder source) {
            indexed = source.indexed;
            families.clear();
            families.putAll(source.families);
        }

        /**
         * Removes a fixed amount from the key, guarding that its initial amount makes at least
         * that much available.
         */
        void takeFixed(AEKey key, BigInteger amount) {
            guard(key, value(key), amount, null);
            set(key, value(key).plus(amount.negate()));
        }
        void add(AEKey key, BigInteger amount) { set(key, value(key).plus(amount)); }

        /**
         * Expands times runs of pattern into this builder. Each input slot is taken from stock,
         * selected from a key family, or crafted via produce. Any returned items and the pattern's
         * outputs are added only after all inputs are taken, so a run cannot feed its own inputs.
         * path extends ancestors with target for the children.
         */
        void process(IPatternDetails pattern, BigInteger times, AEKey target,
            List<AEKey> ancestors, Call call, int depth) {
            compiler.step();
            call.entered = true;
            if (depth > 64) throw new Unsupported();
            var path = new ArrayList<>(ancestors);
            path.add(target);
            var inputs = pattern.getInputs();
            var returns = new LinkedHashMap<AEKey, BigInteger>();

            for (int slot = 0; slot < inputs.length; slot++) {
                var rawInput = inputs[slot];
                if (!(rawInput instanceof PatternCompiler.DetachedInput input)) {
                    throw new Unsupported();
                }
                var stacks = rawInput.getPossibleInputs();
                // The first possible stack gives the unit size, and it must be positive.
                if (stacks.length == 0 || stacks[0].amount() <= 0) throw new Unsupported();
                var unit = BigInteger.valueOf(stacks[0].amount());
                var count = PatternCompiler.inputMultiplier(rawInput).multiply(times);
                if (count.signum() <= 0) throw new Unsupported();
                var key = input.craftedKey();
                // Byte cost grows with the total amount moved for the slot: count times unit.
                bytes = bytes.add(VmByteCost.forStack(count.multiply(unit),
                    key.getType().getAmountPerByte()));

                // An input with no exact key is filled from its candidate stacks in order, whole
                // units at a time. Whatever remains is crafted as the crafted key.
                if (input.exactKey() == null) {
                    var remaining = count;
                    for (var stack : stacks) {
                        if (remaining.signum() == 0) break;
                        if (stack.amount() <= 0) throw new Unsupported();
                        var stackUnit = BigInteger.valueOf(stack.amount());
                        while (remaining.signum() > 0) {
                            compiler.step();
                            // Select again each round, since taking units changes the family's stock.
                            var selected = select(input, stack.what(), stackUnit);
                            if (selected == null) break;
                            var taken = takeUnits(selected, stackUnit, remaining);
                            returned(input, selected, taken, returns);
                            remaining = remaining.subtract(taken);
                        }
                    }
                    // The uncovered remainder counts as a constant shortage of remaining * unit,
                    // and its returns are recorded as if the crafted key were consumed.
                    if (remaining.signum() > 0) {
                        returned(input, key, remaining, returns);
                        produce(key, new Linear(ZERO, remaining.multiply(unit)), input.emittable(),
                            path, call, slot, depth + 1);
                    }
                    continue;
                }

                // Exact inputs must have one stack matching the crafted key and must not return
                // items, so their accounting stays simple.
                if (stacks.length != 1 || !key.equals(input.exactKey()) || input.mayReturnItems()) {
                    throw new Unsupported();
                }

                // Single-unit inputs go through request, which can express the shortage as a
                // function of stock. Multi-unit inputs take whole units and craft the rest as a
                // constant.
                if (unit.equals(ONE)) request(key, count, input.emittable(), path, call, slot, depth + 1);
                else {
                    var taken = takeUnits(key, unit, count);
                    if (taken.compareTo(count) < 0) {
                        produce(key, new Linear(ZERO, count.subtract(taken).multiply(unit)),
                            input.emittable(), path, call, slot, depth + 1);
                    }
                }
            }

            // Returned items come back into stock and add byte cost, before the pattern's outputs
            // are added.
            returns.forEach((key, amount) -> {
                add(key, amount);
                bytes = bytes.add(VmByteCost.forStack(amount, key.getType().getAmountPerByte()));
            });
            // Each run adds every output of the pattern, the target included; callers then remove
            // the delivered part.
            compiler.outputs(pattern).amounts().forEach((key, amount) -> add(key, amount.multiply(times)));
            crafts.merge(pattern, times, BigInteger::add);
            bytes = bytes.add(new VmByteCost(times, ONE));
        }

        /**
         * Takes as many whole units as stock holds, up to count, and guards the initial amount so
         * that the same number would be taken. For example, amount 17, unit 4 and count 10 give 4
         * units (16) and a guard of [16, 19].
         */
        private BigInteger takeUnits(AEKey key, BigInteger unit, BigInteger count) {
            var taken = amount(key).divide(unit).min(count);
            var physical = taken.multiply(unit);
            guard(key, value(key), physical,
                taken.equals(count) ? null : physical.add(unit).subtract(ONE));
            set(key, value(key).plus(physical.negate()));
            return taken;
        }

        /**
         * Adds whatever the input facts say comes back after consuming count of candidate. An
         * input whose facts are not ready aborts with Unsupported.
         */
        private void returned(PatternCompiler.DetachedInput input, AEKey candidate,
            BigInteger count, Map<AEKey, BigInteger> returns) {
            if (!compiler.inputFacts.ready(input, candidate)) throw new Unsupported();
            var returned = compiler.inputFacts.returned(input, candidate);
            if (returned != null) returns.merge(returned, count, BigInteger::add);
        }

        /**
         * Picks a family member holding at least one full unit and records the choice as a lookup.
         * Candidates found short of a unit are guarded to stay short, so the same choice holds on
         * any stock the guards admit.
         */
        private AEKey select(PatternCompiler.DetachedInput input, AEKey template, BigInteger unit) {
            var known = new LinkedHashSet<>(family(template));
            known.add(template);
            if (known.size() > 8_192) throw new Unsupported();
            var at = new LinkedHashMap<AEKey, Linear>();
            for (var key : known) if (stock.containsKey(key)) at.put(key, stock.get(key));
            var lookup = new Lookup(template, at, known);
            lookup.checkedFamily = family(template);
            lookup.unit = unit;
            lookups.add(lookup);
            var index = new KeyCounter();
            for (var key : known) {
                compiler.step();
                index.add(key, 1);
            }

            // In exact-match mode, at most one candidate may hold a full unit; a second one makes
            // the choice ambiguous and throws Unsupported.
            if (template.getFuzzySearchMaxValue() <= 0) {
                AEKey exact = null;
                for (var candidate : index.findFuzzy(template, FuzzyMode.IGNORE_ALL)) {
                    var key = candidate.getKey();
                    if (amount(key).compareTo(unit) < 0) {
                        guard(key, value(key), ZERO, unit.subtract(ONE));
                    } else if (exact == null) {
                        exact = key;
                        guard(key, value(key), unit, null);
                    } else throw new Unsupported();
                }
                if (exact == null) return null;
                if (!compiler.inputFacts.ready(input, exact)) throw new Unsupported();
                if (!compiler.inputFacts.valid(input, exact)) return null;
                lookup.selected = exact;
                return exact;
            }

            // Otherwise candidates are taken in KeyCounter's fuzzy order, and invalid ones are
            // skipped without a guard.
            for (var candidate : index.findFuzzy(template, FuzzyMode.IGNORE_ALL)) {
                compiler.step();
                var key = candidate.getKey();
                if (amount(key).compareTo(unit) < 0) {
                    guard(key, value(key), ZERO, unit.subtract(ONE));
                    continue;
                }
                if (!compiler.inputFacts.ready(input, key)) throw new Unsupported();
                if (!compiler.inputFacts.valid(input, key)) continue;
                // The first valid candidate holding a full unit is taken.
                guard(key, value(key), unit, null);
                lookup.selected = key;
                return key;
            }
            return null;
        }

        /**
         * Keys that joined a lookup's family after the choice was made must not change it. Each
         * such key is guarded below one unit, measured at the stock form the lookup recorded.
         * Fuzzy lookups skip keys that KeyCounter orders after the chosen key.
         */
        void finishDomains() {
            for (var lookup : lookups) {
                var now = family(lookup.template);
                // An unchanged set instance means no key was added since the last check.
                if (now == lookup.checkedFamily) continue;
                Set<AEKey> appended = null;
                for (var key : now) {
                    if (lookup.known.contains(key)) continue;
                    if (appended == null) appended = new HashSet<>(lookup.known);
                    appended.add(key);
                    if (lookup.selected != null && lookup.template.getFuzzySearchMaxValue() > 0) {
                        var order = new KeyCounter();
                        order.add(key, 1);
                        order.add(lookup.selected, 1);
                        // A two-key counter decides the order: if the selected key still comes
                        // first, the new key would not have been chosen and needs no guard.
                        if (order.findFuzzy(lookup.template, FuzzyMode.IGNORE_ALL)
                            .iterator().next().getKey().equals(lookup.selected)) continue;
                    }
                    guard(key, lookup.at.getOrDefault(key, Linear.ID), ZERO,
                        lookup.unit.subtract(ONE));
                }
                if (appended != null) lookup.known = Set.copyOf(appended);
                lookup.checkedFamily = now;
            }
        }

        /**
         * Takes count of a unit input from stock, or empties the key and crafts the difference.
         */
        private void request(AEKey key, BigInteger count, boolean emittable,
            List<AEKey> ancestors, Call call, int slot, int depth) {
            var value = amount(key);
            if (value.compareTo(count) >= 0) {
                takeFixed(key, count);
                return;
            }
            var x = value(key);
            // Taking this branch is only valid while the initial amount leaves the key short, so
            // the guard caps its value at count - 1.
            guard(key, x, ZERO, count.subtract(ONE));
            // The shortage is count minus the stock form; for example, a stock of x + 3 and count
            // 10 give 7 - x.
            var shortage = new Linear(x.a.negate(), count.subtract(x.b));
            set(key, Linear.ZERO);
            produce(key, shortage, emittable, ancestors, call, slot, depth);
        }

        /**
         * Covers a shortage by emitting, by crafting through the resolver's non-conflicting
         * patterns, or, when simulating, by recording what is still missing. Outside simulation an
         * uncovered shortage throws Missing.
         */
        private void produce(AEKey key, Linear shortage, boolean emittable,
            List<AEKey> ancestors, Call call, int slot, int depth) {
            if (emittable) {
                emitted.merge(key, shortage, Linear::plus);
                return;
            }
            var patterns = compiler.resolver.apply(key).stream()
                .filter(candidate -> !conflicts(candidate, ancestors))
                .toList();
            var distinct = Collections.newSetFromMap(new IdentityHashMap<IPatternDetails, Boolean>());
            // The same pattern listed twice would give ambiguous call children, so it throws
            // Unsupported.
            for (var candidate : patterns) if (!distinct.add(candidate)) throw new Unsupported();
            var children = new ArrayList<Call>();
            for (var pattern : patterns) children.add(new Call(pattern));
            var existing = call.children.get(slot);
            // New child calls inherit what earlier expansions of this slot recorded for the same
            // pattern, and the slot then holds only the current alternatives.
            if (existing != null) {
                for (var child : children) existing.stream()
                    .filter(candidate -> candidate.pattern == child.pattern)
                    .findFirst().ifPresent(child::merge);
            }
            call.children.put(slot, children);
            // With several alternatives, a simulation first crafts for real across all of them and
            // then lets the first alternative cover whatever is left.
            if (simulate && patterns.size() > 1) {
                simulate = false;
                try { shortage = craft(key, shortage, ancestors, children, depth, true); }
                finally { simulate = true; }
                if (at(key, shortage).signum() > 0) {
                    shortage = craft(key, shortage, ancestors, children.subList(0, 1), depth, true);
                }
            } else shortage = craft(key, shortage, ancestors, children, depth,
                patterns.size() > 1);
            // Only a shortage that evaluates to zero at the initial stock counts as covered.
            if (at(key, shortage).signum() == 0) return;
            if (!simulate) throw new Missing();
            missing.merge(key, shortage, Linear::plus);
        }

        /**
         * Reduces a shortage by running each child pattern in turn until the shortage reaches
         * zero. A child that cannot be funded is skipped. With first or a repeated pattern, one
         * run is tried at a time, and large shortages may first be met by a compiled repeatable
         * region. Returns the remaining shortage.
         */
        private Linear craft(AEKey key, Linear shortage, List<AEKey> ancestors,
            List<Call> children, int depth, boolean first) {
            for (var child : children) {
                while (at(key, shortage).signum() > 0) {
                    compiler.step();
                    var output = compiler.outputs(child.pattern).amount(key);
                    if (output.signum() <= 0) throw new Unsupported();
                    // A region is tried only if the shortage covers at least two runs. It is
                    // compiled from the concrete current stock, so the nested compile shares the
                    // work budget.
                    if ((first || repeated(child.pattern))
                        && at(key, shortage).compareTo(output.multiply(BigInteger.TWO)) >= 0) {
                        var initial = new VmBranchMap<AEKey, BigInteger>(this.initial, true);
                        stock.forEach((stockKey, stockX) -> initial.put(stockKey, at(stockKey, stockX)));
                        var repeated = compiler.compile(child.pattern, key, initial,
                            ancestors, simulate, at(key, shortage));
                        if (repeated != null) {
                            var times = repeated.repetitions(stockKey ->
                                initial.getOrDefault(stockKey, ZERO), at(key, shortage).divide(repeated.output));
                            var consumed = repeated.output.multiply(times);
                            // The region is used only if it delivers more than one run would, and
                            // its guard pins the shortage to the exact value it was compiled for.
                            if (consumed.compareTo(output) > 0) {
                                var demand = at(key, shortage);
                                // The summary is only valid for exactly this shortage.
                                guard(key, shortage, demand, demand);
                                append(repeated, times);
                                child.merge(repeated.call);
                                shortage = shortage.plus(consumed.negate());
                                continue;
                            }
                        }
                    }
                    // Otherwise all needed runs are batched and the shortage is guarded into the
                    // range that gives the same count. For example, shortage 10 and output 4 give
                    // 3 runs and a guard of [9, 12].
                    var times = first || repeated(child.pattern)
                        ? ONE : PatternCompiler.ceilDiv(at(key, shortage), output);
                    if (times.compareTo(ONE) > 0) {
                        guard(key, shortage, output.multiply(times.subtract(ONE)).add(ONE),
                            output.multiply(times));
                    }

                    // Runs go into a copy, so a Missing thrown mid-expansion leaves this builder's
                    // stock untouched.
                    var trial = new Builder(this);
                    try {
                        trial.process(child.pattern, times, key, ancestors, child, depth);
                    } catch (Missing missing) {
                        // Unless a failure cut explains the miss, keep the trial's guards and lookups.
                        if (!failedPredicate(child, times, key, ancestors)) {
                            trial.guards.forEach((guard, bound) ->
                                guards.merge(guard, bound, Bounds::intersect));
                            lookups.clear();
                            lookups.addAll(trial.lookups);
                        }
                        break;
                    }
                    // On success this builder takes over the trial, including the crafted output
                    // now in stock.
                    adopt(trial);
                    var ready = output.multiply(times);
                    // The delivered amount is removed from stock and subtracted from the shortage,
                    // under a guard that the shortage was at least that large.
                    if (at(key, shortage).compareTo(ready) >= 0) {
                        guard(key, shortage, ready, null);
                        set(key, value(key).plus(ready.negate()));
                        shortage = shortage.plus(ready.negate());
                    } else {
                        // The craft overshoots the shortage; the surplus stays in stock.
                        guard(key, shortage, ONE, ready.subtract(ONE));
                        set(key, value(key).plus(shortage.scale(ONE.negate())));
                        shortage = Linear.ZERO;
                    }
                }
                // A covered shortage is pinned to zero before returning, so later alternatives are
                // not tried.
                if (at(key, shortage).signum() == 0) {
                    guard(key, shortage, ZERO, ZERO);
                    return shortage;
                }
            }
            return shortage;
        }

        /** Guards the first covered failure cut that the current stock cannot fund. */
        private boolean failedPredicate(Call call, BigInteger times, AEKey target,
            List<AEKey> ancestors) {
            // Cuts whose key has no stock sort first, since those are the likeliest cause of the
            // miss.
            var inputs = new ArrayList<>(compiler.failureInputs(call.pattern));
            inputs.sort(Comparator.comparingInt(cut -> amount(cut.key()).signum()));
            for (var input : inputs) {
                var necessary = input.amount().multiply(times);
                // A cut applies only if the current stock falls short of its need for times runs
                // and every input before it was fully explored.
                if (amount(input.key()).compareTo(necessary) >= 0
                    || !coveredPrefix(call, target, ancestors, input.key())) continue;
                // The program then holds only while the initial amount stays below what the cut
                // needs.
                guard(input.key(), value(input.key()), ZERO, necessary.subtract(ONE));
                return true;
            }
            return false;
        }

        /**
         * Checks that every input before {@code stop} was explored through all of its
         * non-conflicting patterns in the recorded call tree.
         */
        private boolean coveredPrefix(Call call, AEKey target, List<AEKey> ancestors, AEKey stop) {
            compiler.step();
            // Decline past the depth limit instead of recursing further.
            if (ancestors.size() > 64 || stop != null && !call.entered) return false;
            var path = new ArrayList<>(ancestors);
            path.add(target);
            var inputs = call.pattern.getInputs();
            for (int slot = 0; slot < inputs.length; slot++) {
                var input = (PatternCompiler.DetachedInput) inputs[slot];
                var key = input.craftedKey();
                if (key.equals(stop)) return true;
                if (input.emittable()) continue;
                // Every non-conflicting resolver candidate must appear among the slot's recorded
                // children and be covered in turn.
                for (var candidate : compiler.resolver.apply(key)) {
                    if (conflicts(candidate, path)) continue;
                    var recorded = call.children.getOrDefault(slot, List.of())
                        .stream().filter(child -> child.pattern == candidate).findFirst().orElse(null);
                    if (recorded == null || !coveredPrefix(recorded, key, path, null)) return false;
                }
            }
            return stop == null;
        }

        /**
         * True when any input may return items or may consume one of the pattern's outputs. craft
         * then runs such patterns one at a time. Inputs not in detached form throw Unsupported.
         */
        private static boolean repeated(IPatternDetails pattern) {
            for (var rawInput : pattern.getInputs()) {
                if (!(rawInput instanceof PatternCompiler.DetachedInput input)) {
                    throw new Unsupported();
                }
                if (input.mayReturnItems()) return true;
                for (var output : pattern.getOutputs()) {
                    if (input.mayConsumeOutput(output.what())) return true;
                }
            }
            return false;
        }

        /**
         * A pattern conflicts with the ancestor chain if any output, or the first possible stack
         * of any input, is an ancestor. Using it would loop back into a key already being crafted.
         */
        private static boolean conflicts(IPatternDetails pattern, List<AEKey> ancestors) {
            for (var ancestor : ancestors) {
                for (var output : pattern.getOutputs()) if (ancestor.equals(output.what())) return true;
                for (var input : pattern.getInputs()) {
                    if (ancestor.equals(input.getPossibleInputs()[0].what())) return true;
                }
            }
            return false;
        }
    }

    /**
     * Declines compilation with a reason that compileRegion copies into lastDecline. It is built
     * without a stack trace or suppression, so throwing it is cheap.
     */
    private static final class Unsupported extends RuntimeException {
        final String reason;
        Unsupported() { this("unsupported"); }
        Unsupported(String reason) {
            super(null, null, false, false);
            this.reason = reason;
        }
    }
    /**
     * Signals that a non-simulated craft could not be funded. craft catches it per trial and
     * directDemand turns it into null.
     */
    private static final class Missing extends RuntimeException {
        Missing() { super(null, null, false, false); }
    }
}
