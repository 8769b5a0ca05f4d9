package com.jalbeno.addon.nativeengine;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;

/**
 * A VM plan in the ids of the planning context: crafts are keyed by the "vm-N" id of each pattern.
 * byproducts is left empty by the native planner.
 */
record VmQuantities(
    AEKey root,
    BigInteger output,
    Map<String, BigInteger> crafts,
    Map<AEKey, BigInteger> used,
    Map<AEKey, BigInteger> emitted,
    Map<AEKey, BigInteger> missing,
    BigInteger bytes,
    Map<AEKey, BigInteger> byproducts,
    boolean multiplePaths,
    long instructions,
    long work,
    long skippedIterations
) {}
