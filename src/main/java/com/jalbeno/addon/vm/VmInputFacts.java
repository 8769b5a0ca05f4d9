/*
 * Caches facts about pattern inputs per input and key: whether the key is valid, what key it
 * leaves behind, and its finite-use law. Repeated queries can then skip the input's own checks.
 * Entries live in an identity map by input and in an access-ordered set, capped together at 8192
 * and evicted least recently used first. Finite-use inputs chain: after() registers each
 * intermediate remaining key as its own candidate, marked valid and carrying a RemainingUse law
 * offset into the original law.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class VmInputFacts {
    private static final int MAX_CANDIDATES = 8192;
    /**
     * Keyed by input identity, not equals; each inner map holds the candidates seen for that
     * input.
     */
    private final Map<PatternCompiler.DetachedInput, Map<AEKey, Candidate>> inputs = new IdentityHashMap<>();
    // Access-ordered, so the first entry is the least recently used candidate.
    private final Map<Candidate, Boolean> recent = new LinkedHashMap<>(128, 0.75f, true);
    /**
     * Count of candidates across all inner maps; remember() keeps it equal to the size of recent.
     */
    private int size;

    private static final class Candidate {
        final PatternCompiler.DetachedInput input;
        final AEKey key;
        /**
         * Null until isValid has been asked once for this key.
         */
        Boolean valid;
        /**
         * Separate flag because a null returned key is itself a cacheable answer.
         */
        boolean returnedKnown;
        AEKey returned;
        PatternCompiler.FiniteUse law;

        Candidate(PatternCompiler.DetachedInput input, AEKey key) {
            this.input = input;
            this.key = key;
        }
    }

    /**
     * A key already cached counts as ready and is marked most recently used. Otherwise it is
     * cached only if the input reports it prepared.
     */
    boolean ready(PatternCompiler.DetachedInput input, AEKey key) {
        Map<AEKey, Candidate> candidates = inputs.get(input);
        var existing = candidates == null ? null : candidates.get(key);
        if (existing != null) {
            recent.get(existing);
            return true;
        }
        if (!input.isCandidatePrepared(key)) return false;
        remember(input, key);
        return true;
    }

    private Candidate remember(PatternCompiler.DetachedInput input, AEKey key) {
        Map<AEKey, Candidate> valuesForInput = inputs.get(input);
        var existing = valuesForInput == null ? null : valuesForInput.get(key);
        if (existing != null) {
            recent.get(existing);
            return existing;
        }
        // At the cap, the least recently used candidate is dropped from both structures, and its
        // input's map goes too once empty, so size never exceeds 8192.
        if (size >= MAX_CANDIDATES) {
            var oldest = recent.keySet().iterator();
            var removed = oldest.next();
            oldest.remove();
            var values = inputs.get(removed.input);
            values.remove(removed.key);
            if (values.isEmpty()) inputs.remove(removed.input);
            size--;
        }
        var added = new Candidate(input, key);
        inputs.computeIfAbsent(input, ignored -> new HashMap<>()).put(key, added);
        recent.put(added, Boolean.TRUE);
        size++;
        return added;
    }

    private Candidate candidate(IPatternDetails.IInput input, AEKey key) {
        // Non-detached inputs and unprepared keys get no cache entry, so callers fall back to
        // asking the input directly.
        if (!(input instanceof PatternCompiler.DetachedInput detached) || !ready(detached, key)) return null;
        var candidates = inputs.get(detached);
        return candidates == null ? null : candidates.get(key);
    }

    boolean valid(IPatternDetails.IInput input, AEKey key) {
        var fact = candidate(input, key);
        if (fact != null && fact.valid != null) return fact.valid;
        var valid = input.isValid(key, null);
        if (fact != null) fact.valid = valid;
        return valid;
    }

    AEKey returned(IPatternDetails.IInput input, AEKey key) {
        var fact = candidate(input, key);
        if (fact != null && fact.returnedKnown) return fact.returned;
        // A candidate produced by after() works out its next remaining key from its own law, one
        // use further along, instead of asking the input.
        var returned = fact != null && fact.law instanceof RemainingUse
                ? after((PatternCompiler.DetachedInput) input, fact.law, BigInteger.ONE)
                : input.getRemainingKey(key);
        if (fact != null) {
            fact.returned = returned;
            fact.returnedKnown = true;
        }
        return returned;
    }

    PatternCompiler.FiniteUse finite(PatternCompiler.DetachedInput input, AEKey key) {
        var fact = candidate(input, key);
        if (fact != null && fact.law != null) return fact.law;
        var law = input.finiteUse(key);
        // A null law is not cached, so the input is asked again next time.
        if (fact != null && law != null) fact.law = law;
        return law;
    }

    int size() { return size; }

    AEKey after(PatternCompiler.DetachedInput input, PatternCompiler.FiniteUse law,
            BigInteger count) {
        var returned = law.after(count);
        // Only intermediate states are registered; a count of 0, or one equal to uses, adds
        // nothing. For example, with 10 uses and count 3 the returned key gets a RemainingUse with
        // 7 uses left.
        if (returned != null && count.signum() > 0 && count.compareTo(law.uses()) < 0) {
            var fact = remember(input, returned);
            // Keys reached by use are marked valid without calling isValid; facts already known
            // are kept.
            if (fact.valid == null) fact.valid = true;
            if (fact.law == null) fact.law = new RemainingUse(law, count);
        }
        return returned;
    }

    private static final class RemainingUse implements PatternCompiler.FiniteUse {
        private final PatternCompiler.FiniteUse original;
        private final BigInteger offset, remaining;

        /**
         * Chains are flattened onto the first law. A 10-use law advanced by 3 and then by 2 gives
         * offset 5 and remaining 5, so after(1) asks the original for after(6).
         */
        RemainingUse(PatternCompiler.FiniteUse law, BigInteger count) {
            remaining = law.uses().subtract(count);
            if (law instanceof RemainingUse prior) {
                original = prior.original;
                offset = prior.offset.add(count);
            } else {
                original = law;
                offset = count;
            }
        }

        @Override
        public BigInteger uses() {
            return remaining;
        }

        @Override
        public AEKey after(BigInteger count) {
            // Counts outside 1..remaining are rejected.
            if (count.signum() <= 0 || count.compareTo(remaining) > 0) {
                throw new IllegalArgumentException("Invalid finite-use count");
            }
            return original.after(offset.add(count));
        }
    }
}
