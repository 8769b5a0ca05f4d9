/*
 * Validates one pattern's outputs and sums them per key, multiplying each by the output scale of a
 * prepared pattern or by one otherwise. inspect builds the record and throws
 * IllegalArgumentException on a non-positive amount or scale, a missing key, or an absent primary;
 * amount then reads a single key.
 */
package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Summed output amounts of one pattern, scaled by its output scale. */
public record VmPatternOutputs(AEKey primary, Map<AEKey, BigInteger> amounts) {
    public VmPatternOutputs {
        // Copied into an insertion-ordered unmodifiable map, so later changes to the caller's map
        // are not seen.
        amounts = Collections.unmodifiableMap(new LinkedHashMap<>(amounts));
    }

    public static VmPatternOutputs inspect(IPatternDetails pattern) {
        GenericStack primary = pattern.getPrimaryOutput();
        List<GenericStack> declared = pattern.getOutputs();
        var scale = pattern instanceof PatternCompiler.DetachedPattern prepared
                ? prepared.outputScale() : BigInteger.ONE;
        if (primary == null || primary.what() == null || primary.amount() <= 0 || declared == null ||
                declared.isEmpty() || scale == null || scale.signum() <= 0)
            throw new IllegalArgumentException("positive pattern output and scale required");
        var amounts = new LinkedHashMap<AEKey, BigInteger>();
        for (var output : declared) {
            if (output == null || output.what() == null || output.amount() <= 0)
                throw new IllegalArgumentException("positive pattern output required");
            // Repeated keys add up, e.g. outputs of 2 and 3 of one key with scale 4 give 20.
            amounts.merge(output.what(), BigInteger.valueOf(output.amount()).multiply(scale), BigInteger::add);
        }
        // The primary must also appear among the declared outputs.
        if (!amounts.containsKey(primary.what()))
            throw new IllegalArgumentException("primary key absent from pattern outputs");
        return new VmPatternOutputs(primary.what(), amounts);
    }

    public BigInteger amount(AEKey key) {
        var amount = amounts.get(key);
        // Throws instead of returning zero for a key the pattern does not produce.
        if (amount == null) throw new IllegalArgumentException("pattern does not produce requested key");
        return amount;
    }
}
