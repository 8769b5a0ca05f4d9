/*
 * Builds a cached snapshot of an AE2 grid's crafting patterns, emitter answers and input validity
 * so that a CraftingVM can plan a request against it. prepare walks breadth-first from the root
 * key through producer patterns and their inputs, wrapping each provider pattern in a LivePattern
 * and each input slot in a LiveInput that cache per-key validity, remainders and read failures.
 * Every live grid read goes through access.read with a ReadKind, and checkpoint runs at loop steps
 * and before reads. Once prepare has finished, producer or emitter lookups for keys it never saw
 * throw IllegalStateException instead of reading the grid. plan then runs the VM over the wrapped
 * patterns and maps each used pattern to a "vm-N" id in the returned quantities.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.AEProcessingPattern;

import com.jalbeno.addon.compiler.PatternCompiler;
import com.jalbeno.addon.vm.CraftingVM;
import com.jalbeno.addon.vm.VmCraftingPlan;
import com.jalbeno.addon.vm.VmSimulationState;
import com.jalbeno.addon.vm.VmStockGuard;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.LongConsumer;

import net.minecraft.world.level.Level;

final class NativeVmPlanningContext {
    private final IGrid grid;
    private final Level level;
    private final ICraftingSimulationRequester requester;
    private final VmAccounting.Stock stock;
    /**
     * Runs at every loop step and before reads; each catch block that records failures rethrows
     * CancellationException first, so it is never stored as a failure.
     */
    private final Runnable checkpoint;
    private final NativeVmAccess access;
    private final NativeVmTiming timing;
    /**
     * Identity map from the provider's pattern object to its wrapper, so two equal but distinct
     * pattern objects each get their own node.
     */
    private final Map<IPatternDetails, LivePattern> programs = new IdentityHashMap<>();
    /**
     * Keyed by the LivePattern wrapper, not the provider pattern, because the VM reports pattern
     * counts against the wrappers it was given.
     */
    private final Map<IPatternDetails, String> ids = new IdentityHashMap<>();
    /**
     * Insertion-ordered, and its size supplies the next id, so ids run vm-0, vm-1 and so on in
     * creation order.
     */
    private final Map<String, IPatternDetails> bindings = new LinkedHashMap<>();
    /**
     * Raw provider lists per key; after prepare, a key missing here makes choicesFor throw.
     */
    private final Map<AEKey, List<IPatternDetails>> producerChoices = new HashMap<>();
    /**
     * Wrapped pattern lists per key, including an empty list cached when there is no producer
     * service.
     */
    private final Map<AEKey, List<IPatternDetails>> programsByKey = new HashMap<>();
    /**
     * Keyed by the LivePattern whose inputs failed during prepare; getInputs rethrows the stored
     * exception, and any entry disables order allocation and keeps the candidate domain open.
     */
    private final Map<IPatternDetails, RuntimeException> preparationFailures = new IdentityHashMap<>();
    /**
     * Maps a primary key to every concrete key seen in that family (positive stock, pattern
     * outputs, crafted keys and templates), in first-seen order; prepare uses it to build each
     * input's candidate set.
     */
    private final Map<Object, Set<AEKey>> candidateFamilies = new HashMap<>();
    /**
     * Maps a primary key to the inputs whose templates include that family, so a live validity
     * read for one input can also answer its peers.
     */
    private final Map<Object, List<LiveInput>> inputsByFamily = new HashMap<>();
    private final Map<ICraftingService, Map<AEKey, Boolean>> emitterAnswers = new IdentityHashMap<>();
    /**
     * The resolved flags let a null service be cached, so a missing service costs only one read.
     */
    private boolean producerServiceResolved;
    private ICraftingService producerService;
    private boolean emitterServiceResolved;
    private ICraftingService emitterService;
    private boolean catalogPrepared;
    /**
     * Only takes effect when prepare completed with no pattern failures.
     */
    private boolean orderAllocation = true;
    private boolean candidateDomainClosed;
    private VmStockGuard stockGuard;

    void setOrderAllocation(boolean enabled) {
        orderAllocation = enabled;
    }

    /**
     * Families in which some pattern's remainder is a key not yet seen; mayReturnItems keeps
     * treating inputs from these families as able to return items.
     */
    private final Set<Object> openCandidateFamilies = new HashSet<>();

    NativeVmPlanningContext(
        IGrid grid,
        Level level,
        ICraftingSimulationRequester requester,
        VmAccounting.Stock stock,
        NativeVmAccess access,
        NativeVmTiming timing
    ) {
        this.grid = grid;
        this.level = level;
        this.requester = requester;
        this.stock = stock;
        this.access = access;
        this.checkpoint = access::checkpoint;
        this.timing = timing;
        // Only keys with a positive amount become candidates; zero or negative stock entries are
        // ignored.
        stock.amounts().forEach((key, amount) -> {
            if (amount.signum() > 0) includeCandidate(key);
        });
    }

    private void includeCandidate(AEKey key) {
        // Grouping by getPrimaryKey lets variants of the same item share one family; the
        // LinkedHashSet drops duplicates and keeps first-seen order.
        candidateFamilies.computeIfAbsent(key.getPrimaryKey(), ignored -> new LinkedHashSet<>()).add(key);
    }

    void prepare(AEKey root) {
        // Runs only once per context; a later call with a different root does nothing.
        if (catalogPrepared) return;
        ArrayDeque<AEKey> pending = new ArrayDeque<>();
        HashSet<AEKey> visited = new HashSet<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            checkpoint.run();
            AEKey key = pending.remove();
            // The visited set stops cycles between patterns whose outputs feed each other's
            // inputs.
            if (!visited.add(key)) continue;
            // The answer is discarded; the call fills the emitter cache so that lookups for this
            // key after prepare do not throw.
            canEmit(emitterService(), key);
            for (IPatternDetails pattern : candidates(key)) {
                // The cast holds because candidates only returns wrappers from the programs map.
                LivePattern captured = (LivePattern)pattern;
                for (var output : captured.getOutputs()) includeCandidate(output.what());
                try {
                    for (IPatternDetails.IInput slot : captured.getInputs()) {
                        LiveInput input = (LiveInput)slot;
                        // Resolves the crafted key, which may be a fuzzy substitute rather than
                        // the primary template.
                        input.prepare();
                        includeCandidate(input.crafted);
                        // Both the crafted key and every template are queued, so producers of any
                        // alternative input are explored as well.
                        pending.add(input.crafted);
                        for (var template : input.templates) {
                            includeCandidate(template.what());
                            pending.add(template.what());
                        }
                    }
                } catch (CancellationException cancelled) {
                    throw cancelled;
                } catch (RuntimeException failure) {
                    // A failure marks only this pattern; exploration of the other patterns
                    // continues.
                    preparationFailures.put(captured, failure);
                }
            }
        }
        // Second pass over every wrapper created during the walk, to index inputs by family and
        // validate their candidate sets.
        HashSet<Object> dynamicCandidateFamilies = new HashSet<>();
        for (LivePattern captured : programs.values()) {
            if (preparationFailures.containsKey(captured)) continue;
            for (IPatternDetails.IInput slot : captured.inputs) {
                LiveInput input = (LiveInput)slot;
                // distinct keeps an input from being listed twice when several of its templates
                // share one family.
                for (Object family : Arrays.stream(input.templates).map(t -> t.what().getPrimaryKey()).distinct()
                        .toList()) {
                    inputsByFamily.computeIfAbsent(family, ignored -> new ArrayList<>()).add(input);
                }
                // An exact input accepts a single key, so it needs no candidate set.
                if (input.exact != null) continue;
                LinkedHashSet<AEKey> candidates = new LinkedHashSet<>();
                for (var template : input.templates) {
                    candidates.addAll(candidateFamilies.getOrDefault(template.what().getPrimaryKey(), Set.of()));
                }
                // Validates the union of every known key in the input's template families in one
                // batched read.
                input.prepareCandidates(candidates);
                // A family counts as dynamic when the input is not a plain non-substituting
                // crafting input and the rule does not cover the template, since its accepted keys
                // and remainders are only known by live reads.
                if (!input.nativeCrafting || !input.metadata.nativeExact()) {
                    for (var template : input.templates) {
                        if (input.metadata.rule() == null
                            || !input.metadata.rule().covers(template.what())) {
                            dynamicCandidateFamilies.add(template.what().getPrimaryKey());
                        }
                    }
                }
            }
        }
        // The domain starts closed only when no pattern failed during preparation; the loop below
        // may reopen it.
        candidateDomainClosed = preparationFailures.isEmpty();
        // A remainder that is new to a dynamic candidate family keeps that family open.
        for (LivePattern captured : programs.values()) {
            if (captured.inputs == null) continue;
            for (IPatternDetails.IInput slot : captured.inputs) {
                for (AEKey returned : ((LiveInput)slot).remainders.values()) {
                    if (returned == null) continue;
                    Set<AEKey> family = candidateFamilies.get(returned.getPrimaryKey());
                    // Example: if a rule-free input in the family of item A returns a variant of A
                    // that stock and patterns never showed, that variant is unknown to the
                    // snapshot, so the family is marked open.
                    if (family != null && !family.contains(returned)
                        && dynamicCandidateFamilies.contains(returned.getPrimaryKey())) {
                        candidateDomainClosed = false;
                        openCandidateFamilies.add(returned.getPrimaryKey());
                    }
                }
            }
        }
        catalogPrepared = true;
    }

    boolean requiresLiveAccess() {
        // True before prepare has run, or when any pattern failed or any candidate family stayed
        // open.
        return !catalogPrepared || !candidateDomainClosed;
    }

    VmQuantities plan(AEKey root, BigInteger requested, boolean craftLess, LongConsumer progress) {
        // The compiler scope stays open for the whole VM run and is closed even if execution
        // throws.
        try (var ignored = PatternCompiler.openScope()) {
            CraftingVM vm = new CraftingVM(this, key -> {
                List<IPatternDetails> choices = candidates(key);
                // The default resolver takes the first provider pattern for a key, or null when
                // none exists.
                return choices.isEmpty() ? null : choices.get(0);
            });
            vm.setAllPatternsResolver(this::candidates);
            vm.setOrderAllocation(orderAllocation && catalogPrepared && preparationFailures.isEmpty());
            vm.setEmitterResolver(key -> canEmit(emitterService(), key));
            // Each progress report first refreshes the timing figures and then forwards the work
            // count to the caller.
            vm.setProgressListener(work -> {
                timing.planningPath(vm.planningStatus());
                timing.executionProgress(
                    vm.stateCopies(), vm.branchTrials(), vm.branchEntries(), vm.aggregatedBlocks());
                progress.accept(work);
            });
            vm.setCheckpoint(checkpoint);
            VmCraftingPlan result;
            try (var span = timing.phase(NativeVmTiming.Phase.VM)) {
                try {
                    result = vm.execute(
                    PatternCompiler.compileRequest(root, requested),
                        new VmSimulationState(stock.amounts(), stock.complete()), craftLess);
                } finally {
                    timing.planningPath(vm.planningStatus());
                    timing.execution(
                        vm.stateCopies(), vm.branchTrials(), vm.branchEntries(), vm.aggregatedBlocks());
                }
            }
            // Replaced only after a successful run; if execute throws, the previous guard stays.
            stockGuard = result.stockGuard();
            Map<String, BigInteger> crafts = new LinkedHashMap<>();
            result.patternTimes().forEach(
                (pattern, count) -> crafts.merge(
                    Objects.requireNonNull(ids.get(pattern)), count, BigInteger::add));
            return new VmQuantities(
                root, result.finalOutput().amount(), crafts, result.usedItems().quantities(),
                result.emittedItems().quantities(), result.missingItems().quantities(),
                    result.bytes(), Map.of(), result.multiplePaths(), vm.instructions(),
                vm.work(), vm.skippedIterations());
        }
    }

    /** The stock the last plan relied on; null when it could not be guarded. */
    VmStockGuard stockGuard() {
        return stockGuard;
    }

    /**
     * Resolves the service through the requester's own grid node rather than the grid field, and
     * yields null when the requester has no node.
     */
    private ICraftingService producerService() {
        if (!producerServiceResolved) {
            producerService = access.read(NativeVmAccess.ReadKind.GRID, () -> {
                IGridNode node = requester.getGridNode();
                return node == null ? null : node.getGrid().getCraftingService();
            });
            producerServiceResolved = true;
        }
        return producerService;
    }

    /**
     * Unlike the producer service, this one comes from the grid passed to the constructor.
     */
    private ICraftingService emitterService() {
        if (!emitterServiceResolved) {
            emitterService = access.read(NativeVmAccess.ReadKind.GRID, grid::getCraftingService);
            emitterServiceResolved = true;
        }
        return emitterService;
    }

    /**
     * A null service answers false without caching; otherwise answers are cached per service and
     * per key, and after prepare a key that was never asked throws.
     */
    private boolean canEmit(ICraftingService service, AEKey key) {
        if (service == null) return false;
        Map<AEKey, Boolean> answers = emitterAnswers.computeIfAbsent(service, ignored -> new HashMap<>());
        Boolean known = answers.get(key);
        if (known != null) return known;
        if (catalogPrepared) {
            throw new IllegalStateException("Emitter key outside the order snapshot: " + key);
        }
        boolean answer = access.read(
            NativeVmAccess.ReadKind.EMITTER, () -> service.canEmitFor(key));
        answers.put(key, answer);
        return answer;
    }

    /**
     * The cache is keyed by key only, so whichever service first resolves a key fixes its list;
     * List.copyOf keeps later grid changes out of the snapshot.
     */
    private List<IPatternDetails> choicesFor(ICraftingService service, AEKey key) {
        List<IPatternDetails> known = producerChoices.get(key);
        if (known != null) return known;
        if (catalogPrepared) {
            throw new IllegalStateException("Producer key outside the order snapshot: " + key);
        }
        List<IPatternDetails> choices = access.read(
            NativeVmAccess.ReadKind.PRODUCER, () -> List.copyOf(service.getCraftingFor(key)));
        producerChoices.put(key, choices);
        return choices;
    }

    /**
     * Wraps the provider's patterns for a key in batches of 16, capturing every unwrapped pattern
     * of a batch in one PATTERN read; for example, 40 patterns are read in batches 0–15, 16–31 and
     * 32–39.
     */
    private List<IPatternDetails> candidates(AEKey key) {
        checkpoint.run();
        List<IPatternDetails> known = programsByKey.get(key);
        if (known != null) return known;
        ICraftingService service = producerService();
        if (service == null) {
            programsByKey.put(key, List.of());
            return List.of();
        }
        List<IPatternDetails> choices = choicesFor(service, key);
        ArrayList<IPatternDetails> result = new ArrayList<>(choices.size());
        for (int start = 0; start < choices.size(); start += 16) {
            checkpoint.run();
            List<IPatternDetails> batch = choices.subList(start, Math.min(start + 16, choices.size()));
            // Duplicates within a batch both pass this filter; the loop below wraps only the
            // first.
            List<IPatternDetails> missing = batch.stream().filter(pattern -> !programs.containsKey(pattern)).toList();
            if (!missing.isEmpty()) {
                IdentityHashMap<IPatternDetails, PatternSkeleton> skeletons = access.read(
                    NativeVmAccess.ReadKind.PATTERN, () -> {
                        IdentityHashMap<IPatternDetails, PatternSkeleton> captured =
                            new IdentityHashMap<>();
                        for (IPatternDetails pattern : missing) {
                            var coefficients = NativePatternCoefficients.read(pattern);
                            // The skeleton keeps the provider's definition but takes inputs,
                            // outputs and scale from the pattern returned by
                            // NativePatternCoefficients.read.
                            IPatternDetails semantics = coefficients.pattern();
                            captured.put(pattern, new PatternSkeleton(
                                pattern.getDefinition(), semantics,
                                semantics.getInputs().clone(),
                                semantics.getOutputs().toArray(GenericStack[]::new),
                                coefficients.scale()));
                        }
                        return captured;
                    });
                for (IPatternDetails source : missing) {
                    // A provider list may contain duplicates; each pattern object gets one node.
                    if (programs.containsKey(source)) continue;
                    LivePattern program = new LivePattern(
                        source, service, skeletons.get(source));
                    // The id is computed before the binding is added, so the first wrapper gets
                    // vm-0.
                    String id = "vm-" + bindings.size();
                    programs.put(source, program);
                    ids.put(program, id);
                    bindings.put(id, source);
                    timing.patternType(source.getClass().getName());
                }
            }
            // Keeps the provider's order, and a duplicate entry maps to the same wrapper twice.
            for (IPatternDetails source : batch) {
                result.add(programs.get(source));
            }
        }
        // The immutable copy is cached so later calls and the VM share one stable list.
        List<IPatternDetails> frozen = List.copyOf(result);
        programsByKey.put(key, frozen);
        return frozen;
    }

    /**
     * Per-slot facts captured in one read: nativeExact is true only for an AECraftingPattern that
     * cannot substitute, and rule is null for any other pattern type.
     */
    private record InputMetadata(
        GenericStack[] templates,
        long multiplier,
        boolean nativeExact,
        NativeCraftingRule rule
    ) {}

    /**
     * Pattern data captured once in the batched PATTERN read, so later calls to the wrapper need
     * no grid access.
     */
    private record PatternSkeleton(
        AEItemKey definition,
        IPatternDetails semantics,
        IPatternDetails.IInput[] inputs,
        GenericStack[] outputs,
        BigInteger scale
    ) {}

    /**
     * Wraps one input slot and caches, per key, whether the slot accepts it, what it leaves behind
     * and any exception raised while reading it; a recorded exception is rethrown whenever that
     * key is asked again.
     */
    private final class LiveInput implements PatternCompiler.DetachedInput {
        private final IPatternDetails.IInput source;
        private final IPatternDetails pattern;
        private final ICraftingService service;
        private final InputMetadata metadata;
        private final GenericStack[] templates;
        private final long multiplier;
        private final BigInteger scale;
        private AEKey crafted;
        private boolean emitted;
        private AEKey exact;
        private boolean prepared;
        /**
         * Requires the exact AECraftingPattern class and its inner Input class by name, so
         * subclasses and other input types take the generic path.
         */
        private final boolean nativeCrafting;
        private final Map<AEKey, Boolean> valid;
        /**
         * An entry with a null value means the key was observed and leaves nothing; a missing
         * entry means it was not observed.
         */
        private final Map<AEKey, AEKey> remainders;
        private final Map<AEKey, RuntimeException> failures = new HashMap<>();
        private boolean returnBoundResolved;
        private AEKey[] immutableReturnBound;

        LiveInput(
            IPatternDetails pattern,
            IPatternDetails.IInput source,
            ICraftingService service,
            InputMetadata metadata,
            BigInteger scale
        ) {
            this.pattern = pattern;
            this.source = source;
            this.service = service;
            this.metadata = metadata;
            this.nativeCrafting = pattern.getClass() == AECraftingPattern.class
                && source.getClass().getName()
                    .equals("appeng.crafting.pattern.AECraftingPattern$Input");
            this.valid = new HashMap<>();
            this.remainders = new HashMap<>();
            this.templates = metadata.templates();
            this.multiplier = metadata.multiplier();
            this.scale = scale;
        }

        private void prepare() {
            checkpoint.run();
            // Resolution happens once; every accessor below calls prepare first, so the order in
            // which the VM asks does not matter.
            if (prepared) return;
            // The first template is treated as the primary key, so the slot must offer at least
            // one template.
            GenericStack primary = templates[0];
            boolean nativeProcessing = pattern instanceof AEProcessingPattern
                && source.getClass().getName()
                    .equals("appeng.crafting.pattern.AEProcessingPattern$Input");
            stock.amount(primary.what());
            emitted = canEmit(service, primary.what());
            boolean nativeExact = nativeCrafting
                && templates.length == 1
                && metadata.nativeExact();
            // A single-template processing input is taken as exact with no remainder, without a
            // live validity read.
            if (nativeProcessing && templates.length == 1) {
                exact = primary.what();
                valid.put(primary.what(), true);
                remainders.put(primary.what(), null);
            } else {
                observe(primary.what());
                // A crafting input is exact only when it cannot substitute, has one template, and
                // its primary key was observed as accepted with no remainder.
                exact = nativeExact && accepted(primary.what())
                    && remainders.containsKey(primary.what())
                    && remainders.get(primary.what()) == null
                    ? primary.what()
                    : null;
            }
            AEKey selected = primary.what();
            // A fuzzy substitute is searched for only when the primary key is neither emittable,
            // exact nor produced by any pattern.
            if (service != null && !emitted && exact == null
                && choicesFor(service, primary.what()).isEmpty()) {
                for (var template : templates) {
                    checkpoint.run();
                    // Only templates with the same amount as the primary are tried as fuzzy seeds.
                    if (template.amount() != primary.amount()) continue;
                    AEKey fuzzy = access.read(NativeVmAccess.ReadKind.FUZZY,
                        () -> service.getFuzzyCraftable(template.what(), candidate -> {
                            // The predicate observes each fuzzy candidate, so its validity is
                            // cached, and a recorded failure for that candidate is rethrown from
                            // the predicate.
                            observe(candidate);
                            return accepted(candidate);
                        }));
                    // The first accepted substitute wins; with none, the primary key stays
                    // selected.
                    if (fuzzy != null) {
                        selected = fuzzy;
                        break;
                    }
                }
            }
            crafted = selected;
            stock.amount(crafted);
            prepared = true;
        }

        @Override
        public GenericStack[] getPossibleInputs() {
            return templates;
        }

        @Override
        public long getMultiplier() {
            return multiplier;
        }

        @Override
        public BigInteger exactMultiplier() {
            // Scales the slot's multiplier by the pattern's output scale; for example, multiplier
            // 2 with scale 3 gives 6.
            return BigInteger.valueOf(multiplier).multiply(scale);
        }

        @Override
        public AEKey craftedKey() {
            prepare();
            return crafted;
        }

        @Override
        public boolean emittable() {
            prepare();
            return emitted;
        }

        @Override
        public AEKey exactKey() {
            prepare();
            return exact;
        }

        @Override
        public boolean mayReturnItems() {
            prepare();
            // An exact input consumes its key whole and returns nothing.
            if (exact != null) return false;
            // Without a known remainder, only an open candidate family may still return items.
            if (catalogPrepared
                && !remainders.values().stream().anyMatch(Objects::nonNull)) {
                for (var template : templates) {
                    if (openCandidateFamilies.contains(template.what().getPrimaryKey())) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public AEKey[] returnFamilyUpperBound() {
            prepare();
            // An empty array means no items come back, while null means no bound is known.
            if (exact != null) return new AEKey[0];
            // No bound is given while preparation is incomplete or any observation failed.
            if (!catalogPrepared || !preparationFailures.isEmpty() || !failures.isEmpty()) {
                return null;
            }
            // The rule-derived bound is computed once; the flag also caches a null result.
            if (!returnBoundResolved) {
                immutableReturnBound = immutableReturnFamilyBound();
                returnBoundResolved = true;
            }
            if (immutableReturnBound != null) return immutableReturnBound;
            if (!candidateDomainClosed) return null;
            // When the domain is closed, the remainders observed so far are the full set of
            // possible returns.
            return remainders.values().stream().filter(Objects::nonNull).toArray(AEKey[]::new);
        }

        private AEKey[] immutableReturnFamilyBound() {
            // The bound needs a rule, and the rule must bound the crafted key and every template;
            // a single null answer means there is no bound.
            if (metadata.rule() == null) return null;
            LinkedHashSet<AEKey> bound = new LinkedHashSet<>();
            LinkedHashSet<AEKey> keys = new LinkedHashSet<>();
            keys.add(crafted);
            for (var template : templates) keys.add(template.what());
            for (AEKey key : keys) {
                AEKey[] returned = metadata.rule().returnFamilyUpperBound(key);
                if (returned == null) return null;
                Collections.addAll(bound, returned);
            }
            return bound.toArray(AEKey[]::new);
        }

        @Override
        public boolean mayConsumeOutput(AEKey key) {
            prepare();
            if (exact != null) return exact.equals(key);
            if (rejectsUnmatchedKeyLocally(key)) return false;
            for (var template : templates) {
                if (template.what().getPrimaryKey().equals(key.getPrimaryKey())) {
                    // A key in a template family counts as consumable while it is still
                    // unobserved, and afterwards only if it was observed as valid.
                    return !valid.containsKey(key) || Boolean.TRUE.equals(valid.get(key));
                }
            }
            // Keys outside every template family are never consumed.
            return false;
        }

        @Override
        public boolean isCandidatePrepared(AEKey key) {
            prepare();
            return exact != null || rejectsUnmatchedKeyLocally(key)
                || valid.containsKey(key) || failures.containsKey(key)
                || observeRule(key);
        }

        @Override
        public void prepareCandidates(Collection<AEKey> keys) {
            prepare();
            LinkedHashSet<AEKey> pending = new LinkedHashSet<>();
            // Skips keys already answered, so repeated calls read only new keys.
            for (AEKey key : keys) if (!isCandidatePrepared(key)) pending.add(key);
            if (pending.isEmpty()) return;
            // Observe all pending candidates within a single read.
            access.read(NativeVmAccess.ReadKind.INPUT_VALIDITY, () -> {
                for (AEKey key : pending) observe(key);
                return null;
            });
        }

        /**
         * The Level argument is ignored; live checks use the context's level.
         */
        @Override
        public boolean isValid(AEKey key, Level ignored) {
            prepare();
            stock.amount(key);
            checkpoint.run();
            if (exact != null) return exact.equals(key);
            // observe caches the result or the failure, and accepted then reads it, rethrowing a
            // recorded failure.
            observe(key);
            return accepted(key);
        }

        private boolean accepted(AEKey key) {
            RuntimeException failure = failures.get(key);
            if (failure != null) throw failure;
            // A key with no recorded answer counts as not accepted.
            return Boolean.TRUE.equals(valid.get(key));
        }

        private boolean rejectsUnmatchedKeyLocally(AEKey key) {
            // A crafting input without substitution accepts only its primary key.
            return nativeCrafting && metadata.nativeExact()
                && !templates[0].what().equals(key);
        }

        /**
         * Tries cheap answers first: the cache, then local rejection, then the crafting rule, and
         * only then a live read.
         */
        private void observe(AEKey key) {
            checkpoint.run();
            if (valid.containsKey(key) || failures.containsKey(key)) return;
            if (rejectsUnmatchedKeyLocally(key)) {
                valid.put(key, false);
                return;
            }
            if (observeRule(key)) return;
            if (catalogPrepared) {
                // After prepare, one INPUT_VALIDITY read also observes the same key for peer
                // inputs in its family, stopping early once the read window has expired.
                access.read(NativeVmAccess.ReadKind.INPUT_VALIDITY, () -> {
                    observeLive(key);
                    for (LiveInput peer
                        : inputsByFamily.getOrDefault(key.getPrimaryKey(), List.of())) {
                        checkpoint.run();
                        if (access.readWindowExpired()) break;
                        if (!peer.isCandidatePrepared(key)) peer.observeLive(key);
                    }
                    return null;
                });
                return;
            }
            // Before prepare, only this input is observed.
            observeLive(key);
        }

        private boolean observeRule(AEKey key) {
            NativeCraftingRule rule = metadata.rule();
            if (rule == null) return false;
            NativeCraftingRule.Decision decision = rule.evaluate(key);
            // A null rule or a null decision leaves the key to a live read.
            if (decision == null) return false;
            valid.put(key, decision.accepted());
            remainders.put(key, decision.remainder());
            return true;
        }

        private void observeLive(AEKey key) {
            try {
                // The primary key of a crafting input is accepted without asking the source, so
                // its read is classed as a remainder read.
                NativeVmAccess.ReadKind kind = nativeCrafting && templates[0].what().equals(key)
                    ? NativeVmAccess.ReadKind.INPUT_REMAINDER
                    : NativeVmAccess.ReadKind.INPUT_VALIDITY;
                CandidateDecision decision = access.read(kind, () -> {
                    boolean accepted = (nativeCrafting && templates[0].what().equals(key))
                        || source.isValid(key, level);
                    return new CandidateDecision(accepted,
                        !accepted && !templates[0].what().equals(key) ? null : readRemainder(key));
                });
                valid.put(key, decision.accepted());
                remainders.put(key, decision.remainder());
            } catch (CancellationException cancelled) {
                throw cancelled;
            } catch (RuntimeException failure) {
                // The failure is stored for this key only; later calls to accepted or
                // getRemainingKey rethrow it.
                failures.put(key, failure);
            }
        }

        @Override
        public AEKey getRemainingKey(AEKey key) {
            prepare();
            checkpoint.run();
            // The exact key leaves nothing behind.
            if (exact != null && exact.equals(key)) return null;
            // Crafting inputs return null for non-item keys without any read.
            if (nativeCrafting && !(key instanceof AEItemKey)) return null;
            if (failures.containsKey(key)) throw failures.get(key);
            // A rule decision fills the cache when one applies; otherwise a single INPUT_REMAINDER
            // read is made and cached, including a null result.
            if (!remainders.containsKey(key) && !observeRule(key)) {
                remainders.put(key, access.read(NativeVmAccess.ReadKind.INPUT_REMAINDER,
                    () -> readRemainder(key)));
            }
            return remainders.get(key);
        }

        private AEKey readRemainder(AEKey key) {
            AEKey remainder = source.getRemainingKey(key);
            // Logs the source input class, the key id and whether the read found no remainder.
            timing.remainderRead(
                source.getClass().getName(), key.getId().toString(), remainder == null);
            return remainder;
        }
    }

    private record CandidateDecision(boolean accepted, AEKey remainder) {}

    /**
     * Wraps one provider pattern: definition, outputs and scale come from the captured skeleton,
     * while inputs are built lazily once.
     */
    private final class LivePattern implements PatternCompiler.DetachedPattern {
        private final IPatternDetails source;
        private final ICraftingService service;
        private final PatternSkeleton skeleton;
        private IPatternDetails.IInput[] inputs;

        LivePattern(IPatternDetails source, ICraftingService service, PatternSkeleton skeleton) {
            this.source = source;
            this.service = service;
            this.skeleton = skeleton;
        }

        @Override
        public AEItemKey getDefinition() {
            return skeleton.definition();
        }

        @Override
        public List<GenericStack> getOutputs() {
            return List.of(skeleton.outputs());
        }

        @Override
        public BigInteger outputScale() {
            return skeleton.scale();
        }

        @Override
        public int inputCount() {
            return skeleton.inputs().length;
        }

        @Override
        public IPatternDetails.IInput[] getInputs() {
            // A pattern that failed during prepare rethrows the same exception on every call.
            RuntimeException failure = preparationFailures.get(this);
            if (failure != null) {
                throw failure;
            }
            if (inputs == null) {
                // One INPUT_METADATA read captures templates, multipliers and crafting rules for
                // all slots together.
                InputMetadata[] metadata = access.read(NativeVmAccess.ReadKind.INPUT_METADATA, () -> {
                    InputMetadata[] captured = new InputMetadata[skeleton.inputs().length];
                    IPatternDetails semantics = skeleton.semantics();
                    boolean nativeCrafting = semantics.getClass() == AECraftingPattern.class;
                    // Substitution is a pattern-wide setting, so every slot shares the same
                    // nativeExact value.
                    boolean nativeExact = nativeCrafting
                        && !((AECraftingPattern)semantics).canSubstitute();
                    NativeCraftingRule[] rules = nativeCrafting
                        ? NativeCraftingRule.capture((AECraftingPattern)semantics, level)
                        : null;
                    for (int index = 0; index < captured.length; index++) {
                        IPatternDetails.IInput input = skeleton.inputs()[index];
                        captured[index] = new InputMetadata(
                            input.getPossibleInputs().clone(),
                            input.getMultiplier(),
                            nativeExact,
                            rules == null ? null : rules[index]);
                    }
                    return captured;
                });
                IPatternDetails.IInput[] wrapped = new IPatternDetails.IInput[metadata.length];
                for (int i = 0; i < wrapped.length; i++) {
                    // Each input is built against the semantics pattern from the skeleton, not the
                    // provider's source object.
                    wrapped[i] = new LiveInput(skeleton.semantics(), skeleton.inputs()[i], service,
                        metadata[i], skeleton.scale());
                }
                inputs = wrapped;
            }
            return inputs;
        }

    }

    Map<String, IPatternDetails> bindings() {
        // Returns a copy, so callers cannot change the id table.
        return Map.copyOf(bindings);
    }

    /**
     * Totals each output key as count × stack amount × output scale over all executions and
     * reports whether any total needs more than 63 bits; for example, 2^40 runs of a 64-item
     * output with scale 2^20 give 2^66, whose bit length of 67 exceeds 63.
     */
    boolean widePendingOutputs(Map<String, BigInteger> executions) {
        Map<AEKey, BigInteger> totals = new LinkedHashMap<>();
        executions.forEach((id, count) -> {
            for (var output : programs.get(bindings.get(id)).getOutputs()) {
                totals.merge(output.what(), count.multiply(BigInteger.valueOf(output.amount()))
                    .multiply(programs.get(bindings.get(id)).outputScale()), BigInteger::add);
            }
        });
        return totals.values().stream().anyMatch(value -> value.bitLength() > 63);
    }
}
