/*
 * Caches routes by key within fixed limits of 256 entries and a total route weight of 65536, with
 * no eviction, so once either limit is reached new routes are not stored.
 */
package com.jalbeno.addon.vm;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VmRouteCache {
    private final Map<VmInstructionExecution.RouteKey, VmInstructionExecution.Route> entries = new LinkedHashMap<>();
    private int members;

    VmInstructionExecution.Route get(VmInstructionExecution.RouteKey key) {
        return entries.get(key);
    }

    void put(VmInstructionExecution.RouteKey key, VmInstructionExecution.Route route) {
        // A key already present keeps its first route, and a route that would push the weight
        // total past the limit is dropped.
        if (!entries.containsKey(key) && entries.size() < 256
                && members + route.weight() <= 65_536) {
            entries.put(key, route);
            members += route.weight();
        }
    }

    public int size() {
        return entries.size();
    }

    /** Sum of the weights of the retained routes. */
    public int retainedMembers() {
        return members;
    }
}
