/*
 * Exact signed rational cost held as a BigInteger numerator over a positive denominator. The
 * public constructor reduces by the gcd at once. Arithmetic results use a private constructor that
 * skips reduction, and canonical() builds the reduced form lazily when numerator(), denominator(),
 * equals, hashCode or toString need it. add, multiply, signum and ceiling read the raw fields,
 * which give the same value.
 */
package com.jalbeno.addon.vm;

import java.math.BigInteger;

public final class VmByteCost {
    private final BigInteger numerator;
    private final BigInteger denominator;
    /**
     * Points to the reduced instance; null means this one may not be reduced yet. Concurrent first
     * calls may each build a copy with equal fields.
     */
    private volatile VmByteCost canonical;
    public static final VmByteCost ZERO = new VmByteCost(BigInteger.ZERO, BigInteger.ONE);

    public VmByteCost(BigInteger numerator, BigInteger denominator) {
        if (denominator.signum() <= 0) throw new IllegalArgumentException("Nonpositive byte unit");
        // Every zero becomes 0/1, so it equals ZERO.
        if (numerator.signum() == 0) denominator = BigInteger.ONE;
        else if (!denominator.equals(BigInteger.ONE)) {
            BigInteger gcd = numerator.gcd(denominator);
            numerator = numerator.divide(gcd);
            denominator = denominator.divide(gcd);
        }
        this.numerator = numerator;
        this.denominator = denominator;
        canonical = this;
    }

    private VmByteCost(BigInteger numerator, BigInteger denominator, boolean reduced) {
        this.numerator = numerator;
        this.denominator = numerator.signum() == 0 ? BigInteger.ONE : denominator;
        // Every caller passes false, so only results with denominator 1, zeros included, are
        // canonical at once.
        if (reduced || this.denominator.equals(BigInteger.ONE)) canonical = this;
    }

    private VmByteCost canonical() {
        var result = canonical;
        if (result == null) canonical = result = new VmByteCost(numerator, denominator);
        return result;
    }

    public BigInteger numerator() {
        return canonical().numerator;
    }

    public BigInteger denominator() {
        return canonical().denominator;
    }

    @Override
    public boolean equals(Object other) {
        // Compares reduced forms, so 2/4 equals 1/2.
        return this == other || other instanceof VmByteCost b &&
                numerator().equals(b.numerator()) && denominator().equals(b.denominator());
    }

    @Override
    public int hashCode() {
        return 31 * numerator().hashCode() + denominator().hashCode();
    }

    @Override
    public String toString() {
        return "VmByteCost[numerator=" + numerator() + ", denominator=" + denominator() + "]";
    }

    public VmByteCost add(VmByteCost b) {
        if (signum() == 0) return b;
        if (b.signum() == 0) return this;
        if (denominator.equals(b.denominator)) return new VmByteCost(numerator.add(b.numerator), denominator, false);
        // Builds the least common denominator from the gcd: 1/4 + 1/6 gives gcd 2, left 2, right
        // 3, sum 1·3 + 1·2 = 5, denominator 2·6 = 12.
        BigInteger common = denominator.gcd(b.denominator);
        BigInteger left = common.equals(BigInteger.ONE) ? denominator : denominator.divide(common);
        BigInteger right = common.equals(BigInteger.ONE) ? b.denominator : b.denominator.divide(common);
        BigInteger sum = (right.equals(BigInteger.ONE) ? numerator : numerator.multiply(right))
                .add(left.equals(BigInteger.ONE) ? b.numerator : b.numerator.multiply(left));
        return new VmByteCost(sum, left.multiply(b.denominator), false);
    }

    public static VmByteCost forStack(BigInteger amount, int amountPerByte) {
        if (amountPerByte <= 0) throw new IllegalArgumentException("Nonpositive byte unit");
        // The result equals amount × 8 / amountPerByte, cancelling only a shared power of two up
        // to 8: amountPerByte 12 gives common 4 and 2·amount / 3.
        int common = Math.min(Integer.lowestOneBit(amountPerByte), 8);
        BigInteger numerator = common == 8 ? amount : amount.multiply(BigInteger.valueOf(8 / common));
        return new VmByteCost(numerator, BigInteger.valueOf(amountPerByte / common), false);
    }

    public VmByteCost subtract(VmByteCost b) {
        return add(b.multiply(BigInteger.ONE.negate()));
    }

    public VmByteCost multiply(BigInteger factor) {
        // Zero returns the shared ZERO; one returns this unchanged.
        if (factor.signum() == 0) return ZERO;
        if (factor.equals(BigInteger.ONE)) return this;
        return new VmByteCost(numerator.multiply(factor), denominator, false);
    }

    public int signum() {
        return numerator.signum();
    }

    public BigInteger ceiling() {
        if (denominator.equals(BigInteger.ONE)) return numerator;
        BigInteger[] parts = numerator.divideAndRemainder(denominator);
        // divideAndRemainder truncates toward zero, so only a positive remainder rounds up: 7/2
        // gives 4, while -7/2 gives -3 with remainder -1, already the ceiling.
        return parts[1].signum() > 0 ? parts[0].add(BigInteger.ONE) : parts[0];
    }
}
