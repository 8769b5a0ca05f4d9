package com.jalbeno.addon.vm;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Initial stock of one execution; complete when it holds every key the grid stores. */
public record VmSimulationState(Map<AEKey, BigInteger> amounts, boolean complete) {
    public VmSimulationState {
        amounts = Collections.unmodifiableMap(new LinkedHashMap<>(amounts));
    }
}
