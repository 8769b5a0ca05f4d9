/*
 * Compiles a crafting pattern and the single producers of its inputs into an exact demand program:
 * per batch of the root pattern, how many batches of each subtree pattern run, how much of each
 * leaf key is consumed, and which net outputs remain. Compiler walks the input slots in order and
 * recurses through get into the producer of each craftable input. It scales each child program by
 * a reduced Ratio of child batches per parent batch and merges it into the parent. Programs and
 * failures are cached by pattern identity and stamped with known.size(), and a stale program is
 * reused unless a stock-only leaf has since gained an entry in known. Any rejected shape yields
 * null rather than a partial program, while a thread interrupt raises CancellationException, which
 * get and getExpanded pass on.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.function.Predicate;

/** Exact per-batch demand of one crafting pattern subgraph. */
final class VmDemandProgram {
    private static final BigInteger ZERO = BigInteger.ZERO;
    private static final BigInteger ONE = BigInteger.ONE;

    /**
     * Batches of each subtree pattern per root batch; the root maps itself to 1.
     */
    final Map<IPatternDetails, Ratio> crafts = new LinkedHashMap<>();
    /**
     * Leaf amounts consumed per root batch, each scaled through the Ratio chain down to its slot.
     */
    final Map<AEKey, Ratio> needs = new LinkedHashMap<>();
    /**
     * Net outputs per root batch: produced amounts minus what parent slots take from children, so
     * fully used intermediates cancel to zero and are dropped at the end of compile.
     */
    final Map<AEKey, Ratio> outputs = new LinkedHashMap<>();
    /**
     * One entry per leaf key; two slots that reach the same key must agree on every Leaf field or
     * compile rejects the program.
     */
    final Map<AEKey, Leaf> leaves = new LinkedHashMap<>();
    final Set<AEKey> intermediates = new LinkedHashSet<>();
    /**
     * Every input and output key of the subtree, used to check wildcard keys for clashes.
     */
    final Set<AEKey> dependencies = new HashSet<>();
    final Set<AEKey> fuzzy = new HashSet<>();
    /**
     * Keys with more than one known producer, of which only the first was compiled.
     */
    final Set<AEKey> alternatives = new HashSet<>();
    final IPatternDetails pattern;
    /**
     * Value of known.size() when compiled or last refreshed; a different current size marks the
     * cache entry as stale.
     */
    int generation;
    /**
     * One entry per input slot, in slot order: the producer's program, or null for a leaf slot.
     */
    final List<VmDemandProgram> children = new ArrayList<>();
    /**
     * Input and non-primary output keys of the whole subtree, kept for the self-consumption check
     * at the end of compile.
     */
    private final Set<AEKey> inputs = new HashSet<>();
    private final Set<AEKey> secondary = new HashSet<>();
    /**
     * Count of compiled input slots across the subtree.
     */
    BigInteger nodes = ZERO;
    /**
     * Smallest root batch count at which every child's batch count is a whole multiple of that
     * child's own period; stays 1 without producible inputs.
     */
    BigInteger period = ONE;
    /** Source and output byte cost per batch. */
    VmByteCost bytes = VmByteCost.ZERO;

    VmDemandProgram(IPatternDetails pattern, int generation) {
        this.pattern = pattern;
        this.generation = generation;
    }

    /**
     * unit is the slot's template amount before the input multiplier; stockOnly marks a
     * non-emittable key with no entry in known or one cut at a stock boundary.
     */
    record Leaf(BigInteger unit, boolean emit, boolean stockOnly) {}

    /**
     * Exact fraction kept in lowest terms with a positive denominator, so equal values are equal
     * records.
     */
    record Ratio(BigInteger numerator, BigInteger denominator) {
        Ratio {
            if (denominator.signum() <= 0)
                throw new IllegalArgumentException("nonpositive demand denominator");
            // Every zero becomes 0/1 so zeros compare equal.
            if (numerator.signum() == 0)
                denominator = ONE;
            else if (!denominator.equals(ONE)) {
                // Reduction such as 4/6 by gcd 2 to 2/3; gcd is non-negative, so a negative
                // numerator keeps its sign. A denominator of 1 is already reduced.
                BigInteger divisor = numerator.gcd(denominator);
                numerator = numerator.divide(divisor);
                denominator = denominator.divide(divisor);
            }
        }

        static Ratio of(BigInteger value) {
            return new Ratio(value, ONE);
        }

        /**
         * Zero shortcuts return an operand unchanged; otherwise cross-multiplies and lets the
         * constructor reduce, e.g. 1/2 + 1/3 = 5/6.
         */
        Ratio add(Ratio other) {
            if (numerator.signum() == 0) return other;
            if (other.numerator.signum() == 0) return this;
            if (denominator.equals(other.denominator))
                return new Ratio(numerator.add(other.numerator), denominator);
            return new Ratio(
                    numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
                    denominator.multiply(other.denominator));
        }

        /**
         * Identity shortcuts skip allocation; otherwise the constructor reduces, e.g. 3/2 × 2/3
         * gives 1/1.
         */
        Ratio multiply(Ratio other) {
            if (ONE.equals(numerator) && ONE.equals(denominator)) return other;
            if (ONE.equals(other.numerator) && ONE.equals(other.denominator)) return this;
            return new Ratio(numerator.multiply(other.numerator),
                    denominator.multiply(other.denominator));
        }

        /**
         * Whole value of times × numerator/denominator; times must be a multiple of the
         * denominator. Example: 3/2 with 4 gives 4÷2 = 2, then 6; with 3 the remainder throws.
         */
        BigInteger scale(BigInteger times) {
            if (denominator.equals(ONE))
                return numerator.equals(ONE)
                        ? times
                        : times.equals(ONE) ? numerator : numerator.multiply(times);
            BigInteger[] divided = times.divideAndRemainder(denominator);
            if (divided[1].signum() != 0)
                throw new IllegalStateException("non-integral aggregated demand");
            return numerator.equals(ONE) ? divided[0] : numerator.multiply(divided[0]);
        }
    }

    /** Compiler with cached per-pattern demand programs. */
    static final class Compiler {
        /**
         * Producers by crafted key; its size is the generation stamp for every cache, and
         * expandUnique may add entries through the resolver.
         */
        private final Map<AEKey, List<IPatternDetails>> known;
        /**
         * Supplies missing known entries during getExpanded; when null, getExpanded compiles
         * directly.
         */
        private final Function<AEKey, List<IPatternDetails>> resolver;
        private final Map<IPatternDetails, VmDemandProgram> programs =
                new IdentityHashMap<>();
        /**
         * Pattern to known.size() at failure, so a failure is retried once the size changes.
         */
        private final Map<IPatternDetails, Integer> unavailable = new IdentityHashMap<>();
        /**
         * Patterns compiling on the current call stack; meeting one again means a producer cycle
         * and get returns null.
         */
        private final Set<IPatternDetails> visiting =
                Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Run at every checkpoint together with the interrupt check.
         */
        private final Runnable control;
        /**
         * When set, compile rejects multi-output patterns and slots that may return items, but
         * accepts multi-producer inputs without an equivalence proof.
         */
        private boolean simulationSources;
        /**
         * Lets multi-producer inputs pass outside simulation once equivalentBatches proves the
         * producers interchangeable.
         */
        private boolean equivalentSources;

        Compiler equivalentSources() {
            equivalentSources = true;
            return this;
        }

        /**
         * Intermediate keys compiled as leaves even though known has producers; set only on
         * compilers built by stocked.
         */
        private Set<AEKey> stockBoundaries = Set.of();
        private record StockedProgram(VmDemandProgram program, int generation) {}
        /**
         * Per pattern, boundary set to variant; access-ordered maps keep the least recently used
         * entry first for eviction.
         */
        private final Map<IPatternDetails, Map<Set<AEKey>, StockedProgram>> stockedPrograms =
                new IdentityHashMap<>();

        Compiler(Map<AEKey, List<IPatternDetails>> known) {
            this(known, null, () -> {});
        }

        Compiler(Map<AEKey, List<IPatternDetails>> known, Runnable control) {
            this(known, null, control);
        }

        Compiler(
                Map<AEKey, List<IPatternDetails>> known,
                Runnable control,
                boolean simulationSources) {
            this(known, null, control);
            this.simulationSources = simulationSources;
        }

        Compiler(
                Map<AEKey, List<IPatternDetails>> known,
                Function<AEKey, List<IPatternDetails>> resolver,
                Runnable control) {
            this.known = known;
            this.resolver = resolver;
            this.control = control;
        }

        /**
         * Runs before each pattern and each slot, so cancellation is seen inside deep or wide
         * trees.
         */
        private void checkpoint() {
            VmDemandProgram.checkpoint();
            control.run();
        }

        /** Program recompiled so that supplied intermediates only survive as leaves. */
        VmDemandProgram stocked(VmDemandProgram original, Predicate<AEKey> supplied) {
            // Only intermediates of the original can become boundaries; other supplied keys change
            // nothing.
            HashSet<AEKey> boundaries = new HashSet<>();
            for (AEKey key : original.intermediates)
                if (supplied.test(key)) boundaries.add(key);
            // Nothing to cut, so the original program serves as is.
            if (boundaries.isEmpty()) return original;
            Map<Set<AEKey>, StockedProgram> variants =
                    stockedPrograms.computeIfAbsent(
                            original.pattern,
                            ignored -> new LinkedHashMap<>(16, 0.75F, true));
            StockedProgram cached = variants.get(boundaries);
            // Reused only while known.size() matches; a null result is cached too inside
            // StockedProgram, so a failing set returns null again without recompiling.
            if (cached != null && cached.generation == known.size()) return cached.program;
            // Fresh compiler, so its program cache holds only programs compiled under these
            // boundaries and never mixes with this one's.
            Compiler compiler = new Compiler(known, null, control);
            compiler.simulationSources = simulationSources;
            compiler.equivalentSources = equivalentSources;
            compiler.stockBoundaries = Set.copyOf(boundaries);
            VmDemandProgram result = compiler.get(original.pattern);
            variants.put(compiler.stockBoundaries, new StockedProgram(result, known.size()));
            // Past 32 variants the least recently used one is dropped.
            if (variants.size() > 32) variants.remove(variants.keySet().iterator().next());
            return result;
        }

        /** Expand one pattern through its complete exact subtree; NULL when that is not possible. */
        VmDemandProgram getExpanded(IPatternDetails pattern, Predicate<AEKey> stocked) {
            try {
                return expandChecked(pattern, stocked);
            } catch (CancellationException cancelled) {
                // CancellationException is itself a RuntimeException, so it is rethrown before the
                // general catch turns failures into null.
                throw cancelled;
            } catch (RuntimeException unavailable) {
                return null;
            }
        }

        private VmDemandProgram expandChecked(IPatternDetails pattern, Predicate<AEKey> stocked) {
            if (resolver == null) return get(pattern);
            // path holds the current recursion branch for cycle detection; complete remembers
            // proven patterns so shared producers are checked once.
            Set<IPatternDetails> path = Collections.newSetFromMap(new IdentityHashMap<>());
            Set<IPatternDetails> complete = Collections.newSetFromMap(new IdentityHashMap<>());
            // Proof pass first, so the resolver fills known for every key in the tree before get
            // compiles from known and stamps its generation.
            if (!expandUnique(pattern, stocked, path, complete)) return null;
            return get(pattern);
        }

        /**
         * True when each non-emittable, unstocked input has an exact single template and at most
         * one producer that itself expands; no entry means a leaf.
         */
        private boolean expandUnique(
                IPatternDetails pattern,
                Predicate<AEKey> stocked,
                Set<IPatternDetails> path,
                Set<IPatternDetails> complete) {
            checkpoint();
            if (complete.contains(pattern)) return true;
            // Only patterns with a single declared output are expanded.
            if (pattern.getOutputs().size() != 1) return false;
            // Pattern already on the current branch: a cycle.
            if (!path.add(pattern)) return false;
            try {
                for (var slot : pattern.getInputs()) {
                    checkpoint();
                    if (!(slot
                            instanceof PatternCompiler.DetachedInput exact)) return false;
                    GenericStack[] templates = slot.getPossibleInputs();
                    if (templates.length != 1
                            || !exact.isCandidatePrepared(templates[0].what()))
                        return false;
                    AEKey key = exact.exactKey();
                    if (key == null
                            || !key.equals(templates[0].what())
                            || !key.equals(exact.craftedKey())) return false;
                    if (exact.emittable() || stocked.test(key)) continue;
                    // computeIfAbsent stores the resolver's list in known, which can change
                    // known.size() and thus the generation get sees.
                    List<IPatternDetails> choices =
                            known.computeIfAbsent(key, resolver);
                    if (choices.size() > 1) return false;
                    if (choices.size() == 1) {
                        IPatternDetails producer = choices.get(0);
                        if (!producer.getPrimaryOutput().what().equals(key)
                                || !expandUnique(producer, stocked, path, complete)) return false;
                    }
                }
                complete.add(pattern);
                return true;
            } finally {
                // Removed in finally so a pattern reached through two branches is not mistaken for
                // a cycle.
                path.remove(pattern);
            }
        }

        VmDemandProgram get(IPatternDetails pattern) {
            try {
                return getChecked(pattern);
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (RuntimeException invalid) {
                // Remember the failure for the current generation of known patterns.
                unavailable.put(pattern, known.size());
                return null;
            }
        }

        private VmDemandProgram getChecked(IPatternDetails pattern) {
            checkpoint();
            VmDemandProgram cached = programs.get(pattern);
            if (cached != null) {
                // Reused when stamped with the current size or when it has no stock-only leaf, the
                // only leaves checked against newer known entries.
                if (cached.generation == known.size()
                        || cached.leaves.values().stream().noneMatch(Leaf::stockOnly))
                    return cached;
                // Stale, but no stock-only leaf has gained an entry: restamp the whole tree and
                // reuse it.
                if (!unresolvedLeafResolved(cached)) {
                    refreshGeneration(cached, known.size());
                    return cached;
                }
            }
            // Already failed at this generation, so no retry.
            if (Objects.equals(unavailable.get(pattern), known.size())) return null;
            if (!visiting.add(pattern)) return null;
            VmDemandProgram result;
            try {
                result = compile(pattern);
            } finally {
                // Cleared in finally, so an exception leaves no mark that would read as a cycle
                // later.
                visiting.remove(pattern);
            }
            if (result == null) unavailable.put(pattern, known.size());
            else programs.put(pattern, result);
            return result;
        }

        /**
         * True when some stock-only leaf key now has an entry in known, so recompiling might reach
         * further.
         */
        private boolean unresolvedLeafResolved(VmDemandProgram program) {
            for (Map.Entry<AEKey, Leaf> entry : program.leaves.entrySet())
                if (entry.getValue().stockOnly()
                        && known.containsKey(entry.getKey())) return true;
            return false;
        }

        /**
         * Stops at programs already current, so a child shared by several slots is walked once;
         * null children are leaf slots.
         */
        private void refreshGeneration(VmDemandProgram program, int generation) {
            if (program.generation == generation) return;
            program.generation = generation;
            for (VmDemandProgram child : program.children)
                if (child != null) refreshGeneration(child, generation);
        }

        private VmDemandProgram compile(IPatternDetails pattern) {
            if (simulationSources && pattern.getOutputs().size() != 1) return null;
            // Stamped with the current size of known.
            VmDemandProgram result = new VmDemandProgram(pattern, known.size());
            result.crafts.put(pattern, Ratio.of(ONE));
            result.bytes = new VmByteCost(ONE, ONE);
            // Each declared output adds its amount for one batch; non-primary ones also go into
            // secondary.
            VmPatternOutputs layout = VmPatternOutputs.inspect(pattern);
            AEKey primary = layout.primary();
            for (Map.Entry<AEKey, BigInteger> output : layout.amounts().entrySet()) {
                merge(result.outputs, output.getKey(), Ratio.of(output.getValue()));
                result.dependencies.add(output.getKey());
                if (!output.getKey().equals(primary)) result.secondary.add(output.getKey());
            }
            for (var slot : pattern.getInputs()) {
                checkpoint();
                if (!(slot instanceof PatternCompiler.DetachedInput
                        exact)) return null;
                // In simulation, slots that may return items are rejected.
                if (simulationSources && exact.mayReturnItems()) return null;
                GenericStack[] templates = slot.getPossibleInputs();
                // Only the first template is checked for preparation; the loop below requires all
                // templates to equal it, so the slot has one stack shape.
                if (templates.length == 0
                        || !exact.isCandidatePrepared(templates[0].what()))
                    return null;
                for (GenericStack t : templates)
                    if (!t.equals(templates[0])) return null;
                AEKey key = exact.exactKey();
                if (key == null) {
                    // Wildcard slot: accept only a crafted key that is valid, returns no items
                    // and leaves no remainder.
                    key = exact.craftedKey();
                    if (key == null
                            || exact.mayReturnItems()
                            || !exact.isValid(key, null)
                            || exact.getRemainingKey(key) != null) return null;
                    result.fuzzy.add(key);
                }
                if (!key.equals(templates[0].what())
                        || !key.equals(exact.craftedKey())) return null;
                // unit is per template; amount is per batch, e.g. template 2 with multiplier 3
                // gives 6.
                BigInteger unit = BigInteger.valueOf(templates[0].amount());
                BigInteger amount = unit.multiply(PatternCompiler.inputMultiplier(slot));
                result.nodes = result.nodes.add(ONE);
                result.inputs.add(key);
                result.dependencies.add(key);
                result.bytes = result.bytes.add(
                        VmByteCost.forStack(amount, key.getType().getAmountPerByte()));
                // Plain lookup with no resolver: a key absent from known becomes a stock-only
                // leaf.
                List<IPatternDetails> choices = known.get(key);
                if (!exact.emittable()
                        && !stockBoundaries.contains(key)
                        && choices != null
                        && !choices.isEmpty()) {
                    if (choices.size() != 1) {
                        // Outside simulation, alternatives are admitted only for provably
                        // equivalent source batches.
                        if (!simulationSources && (!equivalentSources || !equivalentBatches(choices)))
                            return null;
                        result.alternatives.add(key);
                    }
                    // Only the first producer is compiled; with several, simulation or
                    // equivalentBatches has vouched for it.
                    IPatternDetails producer = choices.get(0);
                    if (!producer.getPrimaryOutput().what().equals(key)) return null;
                    // Recursion through get shares the cache and cycle detection; a null child
                    // fails the parent.
                    VmDemandProgram child = get(producer);
                    if (child == null) return null;
                    result.children.add(child);
                    // Sums every output stack of the key, so a key listed twice counts fully.
                    BigInteger output = ZERO;
                    for (GenericStack stack : producer.getOutputs())
                        if (stack.what().equals(key))
                            output = output.add(
                                    PatternCompiler.outputAmount(producer, stack));
                    if (output.signum() <= 0) return null;
                    // Child batches per parent batch: a slot needing 3 from a producer making 2
                    // gives 3/2.
                    Ratio ratio = new Ratio(amount, output);
                    result.nodes = result.nodes.add(child.nodes);
                    result.intermediates.add(key);
                    result.intermediates.addAll(child.intermediates);
                    result.dependencies.addAll(child.dependencies);
                    result.fuzzy.addAll(child.fuzzy);
                    result.alternatives.addAll(child.alternatives);
                    result.inputs.addAll(child.inputs);
                    result.secondary.addAll(child.secondary);
                    for (Map.Entry<AEKey, Leaf> entry : child.leaves.entrySet()) {
                        Leaf previous = result.leaves.putIfAbsent(entry.getKey(), entry.getValue());
                        if (previous != null && !previous.equals(entry.getValue())) return null;
                    }
                    // Scaling child maps by the ratio expresses them per root batch, e.g. the
                    // child's own craft entry 1 becomes 3/2.
                    combine(result.crafts, child.crafts, ratio);
                    combine(result.needs, child.needs, ratio);
                    combine(result.outputs, child.outputs, ratio);
                    // The child's scaled output of key is ratio × output = amount, so subtracting
                    // amount cancels it: 3/2 × 2 − 3 = 0.
                    merge(result.outputs, key, Ratio.of(amount.negate()));
                    result.bytes = result.bytes.add(new VmByteCost(
                            child.bytes.numerator().multiply(ratio.numerator()),
                            child.bytes.denominator().multiply(ratio.denominator())));
                    // Parent batches t must make t·n/d a multiple of child period p, so t is a
                    // multiple of d·p / gcd(n, d·p). Example 3/2 with p 1: period 2, whose 3 child
                    // batches are whole.
                    result.period = lcm(result.period,
                            ratio.denominator().multiply(child.period).divide(
                                    ratio.numerator().gcd(
                                            ratio.denominator().multiply(child.period))));
                } else {
                    // stockOnly is true when an empty producer list is absent or the key is a
                    // boundary; an empty but present list still gives a plain leaf.
                    Leaf leaf = new Leaf(unit, exact.emittable(),
                            !exact.emittable()
                                    && (choices == null
                                            || stockBoundaries.contains(key)));
                    Leaf previous = result.leaves.putIfAbsent(key, leaf);
                    if (previous != null && !previous.equals(leaf)) return null;
                    merge(result.needs, key, Ratio.of(amount));
                    // Placeholder keeps children aligned with input slots.
                    result.children.add(null);
                }
            }
            // A pattern whose crafted key is also one of its inputs is not a DAG program.
            if (!Collections.disjoint(result.inputs, result.secondary)
                    || result.inputs.contains(primary)
                    || result.secondary.contains(primary)) return null;
            // A wildcard key may not be the same providable object as another dependency.
            for (AEKey fuzzy : result.fuzzy)
                for (AEKey other : result.dependencies)
                    if (!fuzzy.equals(other)
                            && fuzzy.getType().equals(other.getType())
                            && fuzzy.getPrimaryKey().equals(other.getPrimaryKey())) return null;
            // Fully consumed intermediates leave zero entries, removed before the sign check.
            result.outputs.entrySet().removeIf(entry -> entry.getValue().numerator().signum() == 0);
            // Reject programs that consume more of an output than they produce.
            if (result.outputs.values().stream().anyMatch(value -> value.numerator().signum() < 0))
                return null;
            return result;
        }

        /** Whether independently providable source batches are exactly interchangeable. */
        private boolean equivalentBatches(List<IPatternDetails> sources) {
            IPatternDetails first = sources.get(0);
            if (first.getOutputs().size() != 1) return false;
            var output = first.getPrimaryOutput();
            // The first source's output amount is the base unit k is measured against.
            BigInteger unit = PatternCompiler.outputAmount(first, output);
            if (unit.signum() <= 0) return false;
            for (IPatternDetails source : sources) {
                checkpoint();
                if (source.getOutputs().size() != 1
                        || !source.getPrimaryOutput().what().equals(output.what())
                        || source.getInputs().length != first.getInputs().length) return false;
                // Each source must output a positive whole multiple k of the unit, e.g. 6 against
                // 2 gives k = 3.
                BigInteger[] ratio =
                        PatternCompiler.outputAmount(
                                        source, source.getPrimaryOutput())
                                .divideAndRemainder(unit);
                if (ratio[1].signum() != 0 || ratio[0].signum() <= 0) return false;
                // Slots are compared pairwise by position, so slot order must match.
                for (int i = 0; i < first.getInputs().length; i++) {
                    if (!(first.getInputs()[i]
                                    instanceof PatternCompiler.DetachedInput a)
                            || !(source.getInputs()[i]
                                    instanceof PatternCompiler.DetachedInput b)
                            || a.exactKey() == null
                            || !a.exactKey().equals(b.exactKey())
                            || !a.exactKey().equals(a.craftedKey())
                            || !b.exactKey().equals(b.craftedKey())
                            || a.emittable()
                            || b.emittable()
                            || a.mayReturnItems()
                            || b.mayReturnItems()) return false;
                    GenericStack[] aa = a.getPossibleInputs();
                    GenericStack[] bb = b.getPossibleInputs();
                    if (aa.length == 0 || bb.length == 0
                            || !aa[0].what().equals(a.exactKey())
                            || !bb[0].what().equals(b.exactKey())
                            || aa[0].amount() != bb[0].amount()
                            || !a.isCandidatePrepared(a.exactKey())
                            || !b.isCandidatePrepared(b.exactKey())
                            || a.getRemainingKey(a.exactKey()) != null
                            || b.getRemainingKey(b.exactKey()) != null) return false;
                    for (GenericStack t : aa) if (!t.equals(aa[0])) return false;
                    for (GenericStack t : bb) if (!t.equals(bb[0])) return false;
                    // The source multiplier must be k times the first's, so one source batch
                    // equals exactly k first batches, e.g. multiplier 1 becomes 3.
                    if (!PatternCompiler.inputMultiplier(b)
                            .equals(PatternCompiler.inputMultiplier(a).multiply(ratio[0])))
                        return false;
                }
            }
            return true;
        }
    }

    /**
     * Adds each source entry, multiplied by factor, into target.
     */
    private static <K> void combine(
            Map<K, Ratio> target, Map<K, Ratio> source, Ratio factor) {
        source.forEach((key, value) -> merge(target, key, value.multiply(factor)));
    }

    /**
     * Adds into an existing entry with Ratio.add; a sum of zero stays as an entry.
     */
    private static <K> void merge(Map<K, Ratio> target, K key, Ratio value) {
        target.merge(key, value, Ratio::add);
    }

    /**
     * Divides before multiplying to keep the product small: lcm(4, 6) = 4/2 × 6 = 12.
     */
    private static BigInteger lcm(BigInteger a, BigInteger b) {
        return a.divide(a.gcd(b)).multiply(b);
    }

    /**
     * Reads the interrupt flag without clearing it, so code further up still sees the interrupt.
     */
    private static void checkpoint() {
        if (Thread.currentThread().isInterrupted())
            throw new CancellationException("VM demand compilation cancelled");
    }
}
