package com.jalbeno.addon.vm;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Result of one execution, in exact amounts; bytes are rounded up. */
public record VmCraftingPlan(Map<IPatternDetails, BigInteger> patternTimes, Output finalOutput,
        Items usedItems, Items emittedItems, Items missingItems, BigInteger bytes,
        boolean multiplePaths, VmStockGuard stockGuard) {
    public record Output(AEKey what, BigInteger amount) {}

    public record Items(Map<AEKey, BigInteger> quantities) {
        public Items {
            quantities = Collections.unmodifiableMap(new LinkedHashMap<>(quantities));
        }
    }

    public VmCraftingPlan {
        patternTimes = Collections.unmodifiableMap(new LinkedHashMap<>(patternTimes));
    }

    /** The same plan with the guard of the stock it relied on; null when no guard could be kept. */
    VmCraftingPlan guarded(VmStockGuard guard) {
        return new VmCraftingPlan(patternTimes, finalOutput, usedItems, emittedItems, missingItems, bytes,
                multiplePaths, guard);
    }

    /** A plan with missing items only simulates the job. */
    public boolean simulation() {
        return !missingItems.quantities().isEmpty();
    }
}
