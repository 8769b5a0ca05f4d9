package com.jalbeno.addon.compiler;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Detached views of patterns and inputs, and the arithmetic shared by the VM and its analyses. */
public final class PatternCompiler {
    private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<>();
    /** Longest remainder chain a derived finite-use law follows. */
    private static final int FINITE_USE_LIMIT = 4096;

    private PatternCompiler() {
    }

    /** A pattern whose outputs are scaled: every output amount is multiplied by outputScale(). */
    public interface DetachedPattern extends IPatternDetails {
        BigInteger outputScale();

        int inputCount();
    }

    /** What is left of a worn item: it serves uses() calls, and after(n) is the key after n of them. */
    public interface FiniteUse {
        BigInteger uses();

        AEKey after(BigInteger count);
    }

    /** An input whose facts are read once, so the VM can ask them without touching the grid. */
    public interface DetachedInput extends IPatternDetails.IInput {
        /** Multiplier times the pattern's scale. */
        BigInteger exactMultiplier();

        /** The key produced when no candidate in stock fills the input. */
        AEKey craftedKey();

        boolean emittable();

        /** The only key the input accepts, or null when it takes several keys of a family. */
        AEKey exactKey();

        boolean mayReturnItems();

        /** Keys that any use may return; null when unbounded, empty when nothing returns. */
        AEKey[] returnFamilyUpperBound();

        boolean mayConsumeOutput(AEKey key);

        boolean isCandidatePrepared(AEKey key);

        void prepareCandidates(Collection<AEKey> keys);

        /**
         * Derived from the input's own remainders: the key stays in its family and valid for each
         * use until its remainder leaves it. Null when the first remainder already leaves it, or
         * when the chain repeats or runs past its limit.
         */
        default FiniteUse finiteUse(AEKey key) {
            var scope = SCOPE.get();
            if (scope == null) return deriveFiniteUse(this, key);
            var laws = scope.laws.computeIfAbsent(this, ignored -> new HashMap<>());
            var known = laws.get(key);
            if (known == null) laws.put(key, known = Optional.ofNullable(deriveFiniteUse(this, key)));
            return known.orElse(null);
        }
    }

    /** The request the VM executes: the root key and the amount to deliver. */
    public record Request(AEKey root, BigInteger amount) {
        public Request {
            Objects.requireNonNull(root);
            if (amount.signum() <= 0) throw new IllegalArgumentException("positive request amount required");
        }
    }

    /** Keeps derived input facts for one planning run on this thread. */
    public static final class Scope implements AutoCloseable {
        private final Scope outer;
        private final Map<DetachedInput, Map<AEKey, Optional<FiniteUse>>> laws = new IdentityHashMap<>();

        private Scope(Scope outer) {
            this.outer = outer;
        }

        @Override
        public void close() {
            if (SCOPE.get() == this) {
                if (outer == null) SCOPE.remove();
                else SCOPE.set(outer);
            }
        }
    }

    public static Scope openScope() {
        var scope = new Scope(SCOPE.get());
        SCOPE.set(scope);
        return scope;
    }

    public static Request compileRequest(AEKey root, BigInteger requested) {
        return new Request(root, requested);
    }

    public static BigInteger inputMultiplier(IPatternDetails.IInput input) {
        return input instanceof DetachedInput detached
                ? detached.exactMultiplier() : BigInteger.valueOf(input.getMultiplier());
    }

    /** Quotient rounded up for a positive divisor: 10 and 3 give 4. */
    public static BigInteger ceilDiv(BigInteger dividend, BigInteger divisor) {
        var parts = dividend.divideAndRemainder(divisor);
        return parts[1].signum() > 0 ? parts[0].add(BigInteger.ONE) : parts[0];
    }

    public static BigInteger outputAmount(IPatternDetails pattern, GenericStack stack) {
        var amount = BigInteger.valueOf(stack.amount());
        return pattern instanceof DetachedPattern detached ? amount.multiply(detached.outputScale()) : amount;
    }

    private static FiniteUse deriveFiniteUse(DetachedInput input, AEKey key) {
        var chain = new ArrayList<AEKey>();
        var seen = new HashSet<AEKey>();
        chain.add(key);
        seen.add(key);
        var current = key;
        while (true) {
            var next = input.getRemainingKey(current);
            if (next == null || !sameFamily(key, next) || !input.isValid(next, null)) {
                chain.add(next);
                break;
            }
            // A remainder that comes back to a key already seen never wears out.
            if (!seen.add(next) || chain.size() > FINITE_USE_LIMIT) return null;
            chain.add(next);
            current = next;
        }
        // chain holds the key before each use and, last, what the final use leaves.
        if (chain.size() < 3) return null;
        var keys = List.copyOf(chain.subList(0, chain.size() - 1));
        var last = chain.getLast();
        var uses = BigInteger.valueOf(keys.size());
        return new FiniteUse() {
            @Override
            public BigInteger uses() {
                return uses;
            }

            @Override
            public AEKey after(BigInteger count) {
                if (count.signum() <= 0 || count.compareTo(uses) > 0) {
                    throw new IllegalArgumentException("Invalid finite-use count");
                }
                return count.equals(uses) ? last : keys.get(count.intValueExact());
            }
        };
    }

    private static boolean sameFamily(AEKey a, AEKey b) {
        return a.getType().equals(b.getType()) && a.getPrimaryKey().equals(b.getPrimaryKey());
    }
}
