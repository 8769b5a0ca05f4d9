/*
 * Compiles a tree of crafting patterns into one fused batch program. For each inventory key, the
 * program records how much must be on hand before a run and how much remains after it, so the
 * whole tree can run as a single step. Compiler walks a pattern's inputs and resolves each one
 * either to an external stock transfer or to a recursively compiled child. It folds each child's
 * transfers into the parent through compose, scaled by how often the child must run. Cache sits in
 * front of Compiler and reuses a result only while every key whose stocked state was tested still
 * tests the same. Input shapes the compiler cannot express yield null.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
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
import java.util.function.Predicate;

final class VmBatchProgram {
    private static final BigInteger ZERO = BigInteger.ZERO;
    private static final BigInteger ONE = BigInteger.ONE;

    /**
     * Net effect of one run on a key: consumed must be present before the run, and produced is
     * left behind by it. emit carries the emittable flag of the input that consumes the key.
     */
    record Transfer(BigInteger consumed, BigInteger produced, boolean emit) {
        Transfer {
            if (consumed.signum() < 0 || produced.signum() < 0) {
                throw new IllegalArgumentException("negative inventory transfer bound");
            }
        }

        /**
         * Stock needed to run repetitions times back to back when each run may reuse what the
         * previous one produced: the first run needs consumed, and each later run needs only the
         * net loss. With consumed 4 and produced 1, three runs need 4 + 3*2 = 10.
         */
        BigInteger required(BigInteger repetitions) {
            if (repetitions.signum() <= 0) {
                throw new IllegalArgumentException("nonpositive repetitions");
            }
            return consumed.add(consumed.subtract(produced).max(ZERO)
                    .multiply(repetitions.subtract(ONE)));
        }

        /**
         * Inverse of required: how many runs the available stock pays for, capped at limit. With
         * consumed 4, produced 1 and 10 available, this gives (10-4)/3 + 1 = 3 runs. A transfer
         * that loses nothing is bounded only by limit, and stock below consumed funds no run.
         */
        BigInteger funded(BigInteger available, BigInteger limit) {
            if (available.compareTo(consumed) < 0) return ZERO;
            var loss = consumed.subtract(produced);
            return loss.signum() <= 0
                    ? limit
                    : limit.min(available.subtract(consumed).divide(loss).add(ONE));
        }

        /**
         * Amount that must be supplied on top of available for the runs; zero when the stock
         * already covers required.
         */
        BigInteger shortage(BigInteger available, BigInteger repetitions) {
            return required(repetitions).subtract(available).max(ZERO);
        }

        /**
         * Stock left after the runs once any shortage has been supplied. With 7 available,
         * consumed 4, produced 1 and three runs, required is 10 and the shortage 3, so the result
         * is 7 - 9 + 3 = 1.
         */
        BigInteger after(BigInteger available, BigInteger repetitions) {
            return available.add(produced.subtract(consumed).multiply(repetitions))
                    .add(shortage(available, repetitions));
        }
    }

    /** Tree of the compiled patterns; a null child stands for an external input. */
    record Shape(IPatternDetails pattern, List<Shape> children) {
        /**
         * Children are copied into a new unmodifiable list, so later changes to the caller's list
         * do not reach the tree.
         */
        Shape { children = Collections.unmodifiableList(new ArrayList<>(children)); }
    }

    /**
     * Per-key net effect of one run of the whole fused tree, kept in the order keys were first
     * composed.
     */
    final Map<AEKey, Transfer> transfers;
    /**
     * Template amount for each key read from inventory; stock of such a key is only usable in
     * whole multiples of it.
     */
    final Map<AEKey, BigInteger> units;
    /**
     * Amount of the requested key that one run yields.
     */
    final BigInteger output;
    final VmByteCost bytes;
    /**
     * How many times each pattern in the tree runs per program run, with the root counted once.
     */
    final Map<IPatternDetails, BigInteger> crafts;
    /**
     * Keys crafted and consumed entirely inside the tree; build refuses any of them that would
     * also be read from or written to inventory.
     */
    final Set<AEKey> intermediates;
    final Shape shape;
    /** True when the program may be repeated several times within one batch. */
    final boolean repeatCompatible;

    private VmBatchProgram(Map<AEKey, Transfer> transfers, Map<AEKey, BigInteger> units,
            BigInteger output, VmByteCost bytes, Map<IPatternDetails, BigInteger> crafts,
            Set<AEKey> intermediates, Shape shape, boolean repeatCompatible) {
        this.transfers = Collections.unmodifiableMap(new LinkedHashMap<>(transfers));
        this.units = Map.copyOf(units);
        this.output = output;
        this.bytes = bytes;
        this.crafts = Collections.unmodifiableMap(new LinkedHashMap<>(crafts));
        this.intermediates = Set.copyOf(intermediates);
        this.shape = shape;
        this.repeatCompatible = repeatCompatible;
    }

    /** Largest portion of a possibly partially available granular item usable this tick. */
    BigInteger usableStock(AEKey key, BigInteger stock) {
        // Rounds down to whole units: with a unit of 4, a stock of 10 gives 8. Keys without a
        // recorded unit are used in full.
        var unit = this.units.getOrDefault(key, ONE);
        return unit.equals(ONE) ? stock : stock.subtract(stock.remainder(unit));
    }

    /**
     * Bounded cache of compiled programs, keyed by pattern, requested key and the
     * stocked state of every key the compilation inspected.
     */
    static final class Cache {
        /**
         * boundaries maps each key the compilation tested to whether it was stocked at that time.
         */
        private record Entry(AEKey requested, Map<AEKey, Boolean> boundaries,
                VmBatchProgram program) {}

        /**
         * Keyed by pattern identity rather than equals, so distinct but equal patterns get
         * separate lists.
         */
        private final Map<IPatternDetails, List<Entry>> entries = new IdentityHashMap<>();
        /**
         * Number of stored entries, capped at 512.
         */
        private int count;
        /**
         * Summed weight of stored entries, capped at 65536.
         */
        private int members;

        /**
         * Returns the stored program, which may be a stored null, when an entry for the same
         * requested key finds every recorded boundary key still in the same stocked state.
         * Otherwise it compiles afresh.
         */
        VmBatchProgram compile(IPatternDetails pattern, AEKey requested,
                Function<AEKey, List<IPatternDetails>> resolver, Predicate<AEKey> stocked,
                Runnable checkpoint) {
            for (var entry : entries.getOrDefault(pattern, List.of())) {
                checkpoint.run();
                if (!entry.requested().equals(requested)) continue;
                var matches = true;
                for (var boundary : entry.boundaries().entrySet()) {
                    checkpoint.run();
                    if (stocked.test(boundary.getKey()) != boundary.getValue()) {
                        matches = false;
                        break;
                    }
                }
                if (matches) return entry.program();
            }
            var boundaries = new LinkedHashMap<AEKey, Boolean>();
            // The predicate handed to the compiler records each key's first answer. The boundaries
            // are therefore exactly the stocked checks the result depends on, and repeated checks
            // of one key see a single answer.
            var compiler = new Compiler(resolver,
                    key -> boundaries.computeIfAbsent(key, stocked::test), checkpoint);
            var program = compiler.compile(pattern, requested);
            // Weight is one per boundary plus the collection sizes of every non-null program built
            // during this compilation, children included.
            var weight = (long) boundaries.size();
            for (var compiled : compiler.compiled.values()) {
                if (compiled == null) continue;
                weight += compiled.transfers.size() + compiled.units.size()
                        + compiled.crafts.size() + compiled.intermediates.size()
                        + compiled.shape.children().size();
            }
            // A result that would exceed either budget is still returned but not stored. Nothing
            // here removes entries, so once the budgets are full, new results are no longer
            // stored.
            if (count < 512 && weight <= 65536 - members) {
                entries.computeIfAbsent(pattern, ignored -> new ArrayList<>())
                        .add(new Entry(requested, Map.copyOf(boundaries), program));
                count++;
                members += weight;
            }
            return program;
        }
    }

    /**
     * One Compiler serves one compilation and memoizes subtrees by pattern identity, so a pattern
     * shared by several branches is built only once.
     */
    static final class Compiler {
        private final Function<AEKey, List<IPatternDetails>> resolver;
        private final Predicate<AEKey> stocked;
        private final Runnable checkpoint;
        private final Map<IPatternDetails, VmBatchProgram> compiled = new IdentityHashMap<>();
        private final Set<IPatternDetails> visiting =
                Collections.newSetFromMap(new IdentityHashMap<>());

        Compiler(Function<AEKey, List<IPatternDetails>> resolver, Predicate<AEKey> stocked,
                Runnable checkpoint) {
            this.resolver = resolver;
            this.stocked = stocked;
            this.checkpoint = checkpoint;
        }

        VmBatchProgram compile(IPatternDetails pattern, AEKey requested) {
            checkpoint.run();
            // Results, including null failures, are memoized per pattern. A memoized program is
            // reused only when the pattern's primary output is the requested key. A pattern met
            // again while it is still being built forms a cycle and yields null.
            if (compiled.containsKey(pattern)) {
                var cached = compiled.get(pattern);
                return cached != null && pattern.getPrimaryOutput().what().equals(requested)
                        ? cached
                        : null;
            }
            if (!visiting.add(pattern)) return null;
            VmBatchProgram result;
            try {
                result = build(pattern, requested);
            } finally {
                // visiting is cleared even when build throws, so an exception leaves no stale
                // cycle mark.
                visiting.remove(pattern);
            }
            compiled.put(pattern, result);
            return result;
        }

        private VmBatchProgram build(IPatternDetails pattern, AEKey requested) {
            // Only patterns made entirely of detached inputs are compiled.
            for (var input : pattern.getInputs()) {
                if (!(input instanceof PatternCompiler.DetachedInput)) return null;
            }
            var transfers = new LinkedHashMap<AEKey, Transfer>();
            var units = new HashMap<AEKey, BigInteger>();
            var transferGranularities = new HashMap<AEKey, BigInteger>();
            var crafts = new LinkedHashMap<IPatternDetails, BigInteger>();
            var intermediates = new HashSet<AEKey>();
            var consumed = new HashSet<AEKey>();
            var produced = new HashSet<AEKey>();
            var children = new ArrayList<Shape>();
            var outputs = VmPatternOutputs.inspect(pattern);
            var directFeedback = false;
            // Byte costs of the pattern and all inlined children add up.
            var aggregateBytes = new VmByteCost(ONE, ONE);

            for (var input : pattern.getInputs()) {
                checkpoint.run();
                if (!(input instanceof PatternCompiler.DetachedInput detached)) return null;
                var ingredient = detached.exactKey();
                var templates = input.getPossibleInputs();
                // Exactly one template naming the exact ingredient is accepted.
                if (ingredient == null || templates.length != 1
                        || templates[0].amount() <= 0
                        || !ingredient.equals(templates[0].what())
                        || !ingredient.equals(detached.craftedKey())
                        || !detached.isCandidatePrepared(ingredient)
                        || detached.mayReturnItems()) return null;
                // unit is the template amount and amount the total needed per craft; for example,
                // a multiplier of 3 on a template of 2 needs 6.
                var unit = BigInteger.valueOf(templates[0].amount());
                var amount = PatternCompiler.inputMultiplier(input).multiply(unit);
                if (amount.signum() <= 0) return null;
                aggregateBytes = aggregateBytes.add(VmByteCost.forStack(amount,
                        ingredient.getType().getAmountPerByte()));
                // An ingredient the pattern itself outputs is never resolved to a child.
                var feedback = outputs.amounts().containsKey(ingredient);
                directFeedback |= feedback;
                // Children are looked up only for keys that are not emittable, not output by this
                // pattern and not already stocked; all other inputs are read from inventory. Each
                // stocked test becomes a cache boundary.
                var providers = !detached.emittable() && !feedback && !stocked.test(ingredient)
                        ? resolver.apply(ingredient)
                        : List.<IPatternDetails>of();
                // Several providers for one ingredient are refused.
                if (providers.size() > 1) return null;
                if (providers.isEmpty()) {
                    // An external key must keep one unit across every input that reads it.
                    var previousUnit = units.putIfAbsent(ingredient, unit);
                    if (previousUnit != null && !previousUnit.equals(unit)) return null;
                    var previousExternal = transfers.get(ingredient);
                    if (previousExternal != null
                            && previousExternal.consumed().signum() > 0
                            && previousExternal.emit() != detached.emittable()) return null;
                    compose(transfers, transferGranularities, ingredient,
                            new Transfer(amount, ZERO, detached.emittable()), ONE);
                    consumed.add(ingredient);
                    // A null child marks this input position as external in the shape.
                    children.add(null);
                } else {
                    var provider = providers.get(0);
                    if (!provider.getPrimaryOutput().what().equals(ingredient)) return null;
                    var child = compile(provider, ingredient);
                    // A child that transfers the requested key or crafts it internally is refused.
                    if (child == null
                            || child.transfers.containsKey(requested)
                            || child.intermediates.contains(requested)) return null;
                    // The child must run a whole number of times: needing 6 from a child that
                    // yields 4 per run is refused, while needing 8 gives 2 repetitions.
                    var parts = amount.divideAndRemainder(child.output);
                    if (parts[1].signum() != 0) return null;
                    var repetitions = parts[0];
                    // A child is repeated more than once only if it is repeat compatible.
                    if (!repetitions.equals(ONE) && !child.repeatCompatible) return null;
                    for (var unitEntry : child.units.entrySet()) {
                        // Units of descendants must agree with those already recorded.
                        var previous = units.putIfAbsent(unitEntry.getKey(), unitEntry.getValue());
                        if (previous != null && !previous.equals(unitEntry.getValue())) return null;
                    }
                    for (var effect : child.transfers.entrySet()) {
                        var childTransfer = effect.getValue();
                        var previousExternal = transfers.get(effect.getKey());
                        if (childTransfer.consumed().signum() > 0
                                // Consumption of one key through different routes is refused.
                                && previousExternal != null
                                && previousExternal.consumed().signum() > 0
                                && previousExternal.emit() != childTransfer.emit()) return null;
                        // Each child effect is folded in as repetitions back-to-back runs of the
                        // child; crafts and byte costs are scaled the same way.
                        compose(transfers, transferGranularities, effect.getKey(),
                                childTransfer, repetitions);
                        if (childTransfer.consumed().signum() > 0)
                            consumed.add(effect.getKey());
                        if (childTransfer.produced().signum() > 0)
                            produced.add(effect.getKey());
                    }
                    child.crafts.forEach((childPattern, count) -> crafts.merge(
                            childPattern, count.multiply(repetitions), BigInteger::add));
                    aggregateBytes = aggregateBytes.add(child.bytes.multiply(repetitions));
                    intermediates.add(ingredient);
                    intermediates.addAll(child.intermediates);
                    children.add(child.shape);
                }
            }

            var amountPerCraft = outputs.amount(requested);
            // A pattern that does not yield the requested key fails.
            if (amountPerCraft.signum() <= 0) return null;
            // Byproducts are composed after all inputs, so they raise what is left after a run but
            // never lower the stock needed before it: a recorded (5,0) followed by producing 3
            // gives (5,3).
            outputs.amounts().forEach((output, amount) -> {
                if (output.equals(requested)) return;
                // Non-target byproducts are recorded as produced outputs.
                compose(transfers, transferGranularities, output,
                        new Transfer(ZERO, amount, false), ONE);
                produced.add(output);
            });
            // An intermediate may be neither consumed from nor produced into the inventory.
            if (!Collections.disjoint(intermediates, consumed)
                    || !Collections.disjoint(intermediates, produced)) return null;
            // The cumulative ingredient count must tile each recorded unit exactly.
            for (var unit : units.entrySet()) {
                // Example: a unit of 4 with moved amounts 8 and 12 gives a gcd of 4 and passes,
                // while amounts 8 and 6 give 2 and fail. Keys with no recorded amount default to
                // zero and pass.
                var cumulative = transferGranularities.getOrDefault(unit.getKey(), ZERO);
                if (!cumulative.remainder(unit.getValue()).equals(ZERO)) return null;
            }
            // The root counts once per run; descendants were already added, scaled by their
            // repetitions.
            crafts.merge(pattern, ONE, BigInteger::add);
            // The program counts as repeat compatible when no key is both consumed and produced,
            // or when the pattern feeds one of its own outputs back as an input.
            var independentRepeats = directFeedback || Collections.disjoint(consumed, produced);
            return new VmBatchProgram(transfers, units, amountPerCraft, aggregateBytes,
                    crafts, intermediates, new Shape(pattern, children), independentRepeats);
        }
    }

    /**
     * Appends iterations back-to-back runs of downstream after the effect already recorded for
     * key. The requirement before the run grows only by the part of downstream's need that the
     * existing net delta does not cover. A recorded (2,0) followed by consuming 3 once gives delta
     * -2 and shortage 5, so (5,0). A fresh key with (4,1) over three iterations gives (10,1).
     */
    private static void compose(Map<AEKey, Transfer> transfers, Map<AEKey, BigInteger> granularities,
            AEKey key, Transfer downstream, BigInteger iterations) {
        // Keeps the gcd of every amount moved for the key. A gcd with zero keeps the other amount,
        // so pure production of 6 records 6.
        granularities.merge(key, downstream.consumed().gcd(downstream.produced()), BigInteger::gcd);
        var current = transfers.getOrDefault(key,
                new Transfer(ZERO, ZERO, downstream.emit()));
        var initialConsumed = current.consumed();
        var initialProduced = current.produced();
        var delta = initialProduced.subtract(initialConsumed);
        // Later repetitions may reuse output produced inside this fused tick.
        var shortage = downstream.required(iterations).subtract(delta);
        // The first downstream repetition has no previous repetition to rely on.
        initialConsumed = initialConsumed.max(shortage);
        initialProduced = initialConsumed.add(delta);
        var totalConsumed = downstream.consumed().multiply(iterations);
        var totalProduced = downstream.produced().multiply(iterations);
        transfers.put(key, new Transfer(initialConsumed,
                initialProduced.add(totalProduced.subtract(totalConsumed)),
                current.consumed().signum() > 0 ? current.emit() : downstream.emit()));
    }
}
