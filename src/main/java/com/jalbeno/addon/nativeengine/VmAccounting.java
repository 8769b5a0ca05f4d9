package com.jalbeno.addon.nativeengine;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stock side of a native calculation. */
final class VmAccounting {
    private VmAccounting() {
    }

    /**
     * The grid's stock as read in the STOCK phase. Keys the catalog reads later are remembered
     * with their amount, zero when the grid holds none, so the VM knows every key it may meet.
     */
    static final class Stock {
        private final Map<AEKey, BigInteger> amounts = new LinkedHashMap<>();
        private final boolean complete;

        /** A read of the whole inventory is complete. */
        Stock(KeyCounter inventory) {
            for (var entry : inventory) {
                if (entry.getValue() > 0) amounts.put(entry.getKey(), BigInteger.valueOf(entry.getValue()));
            }
            complete = true;
        }

        Map<AEKey, BigInteger> amounts() {
            return Collections.unmodifiableMap(amounts);
        }

        boolean complete() {
            return complete;
        }

        BigInteger amount(AEKey key) {
            return amounts.computeIfAbsent(key, ignored -> BigInteger.ZERO);
        }
    }
}
