/*
 * Checks VmRouteCache: the first route stored for a key stays, and a route that would push the
 * retained members past the budget is not stored.
 */
package com.jalbeno.addon.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;

/** Routes are kept insert-only within their weight budget. */
class VmRouteCacheTest {
    private final VmInstructionExecution.RouteKey a = key("test:a");
    private final VmInstructionExecution.RouteKey b = key("test:b");
    private final VmInstructionExecution.RouteKey c = key("test:c");

    private static VmInstructionExecution.RouteKey key(String id) {
        return new VmInstructionExecution.RouteKey(AEItemKey.of(new Item(id)), List.of());
    }

    /** A route whose weight is the given number. */
    private static VmInstructionExecution.Route route(int weight) {
        // nCopies builds weight − 1 null patterns, which gives a route of the given weight.
        return new VmInstructionExecution.Route(Collections.<IPatternDetails>nCopies(weight - 1, null));
    }

    @Test
    void firstRouteWinsAndRoutesPastTheBudgetAreDropped() {
        var cache = new VmRouteCache();
        // 65,000 + 600 is refused while 65,000 + 536 = 65,536 is kept, so the budget lies between
        // 65,536 and 65,599.
        var first = route(65_000);
        cache.put(a, first);
        cache.put(a, route(1));
        cache.put(b, route(600));

        assertSame(first, cache.get(a));
        assertNull(cache.get(b));
        assertEquals(65_000, cache.retainedMembers());
        cache.put(c, route(536));
        assertEquals(2, cache.size());
        assertEquals(65_536, cache.retainedMembers());
    }
}
