package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;

import com.jalbeno.addon.compiler.PatternCompiler;

import java.math.BigInteger;

/** The pattern whose inputs and outputs give a provider's pattern its meaning, and its output scale. */
record NativePatternCoefficients(IPatternDetails pattern, BigInteger scale) {
    static NativePatternCoefficients read(IPatternDetails pattern) {
        return pattern instanceof PatternCompiler.DetachedPattern detached
            ? new NativePatternCoefficients(detached, detached.outputScale())
            : new NativePatternCoefficients(pattern, BigInteger.ONE);
    }
}
