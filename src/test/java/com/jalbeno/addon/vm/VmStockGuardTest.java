/*
 * Builds VmStockGuards from the stock facts a plan read, then checks which later stocks each guard
 * accepts; rejection names the failed kind and key. The Builder takes the initial stock, the root
 * key and whether that stock is complete. finish returns null when no guard can be made.
 */
package com.jalbeno.addon.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import java.math.BigInteger;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The stock facts a plan relied on, checked against a later stock. */
class VmStockGuardTest {
    private final AEItemKey root = AEItemKey.of(new Item("test:root"));
    private final AEItemKey iron = AEItemKey.of(new Item("test:iron"));
    private final Item sword = new Item("test:sword", null, 100);
    private final AEItemKey fresh = AEItemKey.of(new ItemStack(sword, 1, 0));
    private final AEItemKey worn = AEItemKey.of(new ItemStack(sword, 1, 50));

    /**
     * Reads alternating key and Integer amount pairs into a LinkedHashMap, so entries keep the
     * order they were given in.
     */
    private static Map<AEKey, BigInteger> stock(Object... flat) {
        var result = new java.util.LinkedHashMap<AEKey, BigInteger>();
        for (int i = 0; i < flat.length; i += 2) result.put((AEKey) flat[i], BigInteger.valueOf((Integer) flat[i + 1]));
        return result;
    }

    @Test
    void readsKeepTheBranchTheyTook() {
        var builder = new VmStockGuard.Builder(stock(iron, 10), root, true);
        // The plan had used 6 of 10 and then found 4 short of 5.
        builder.read(iron, BigInteger.valueOf(4), BigInteger.valueOf(5), true);
        // Iron must cover the 6 used and leave less than 5, so 6 to 10 is accepted and both 5 and
        // 11 are rejected. root at 99 passes, while a negative root is rejected.
        var guard = builder.finish();

        assertTrue(guard.accepts(stock(iron, 6)));
        assertTrue(guard.accepts(stock(iron, 10, root, 99)));
        assertEquals(new VmStockGuard.Rejection("range", iron), guard.rejection(stock(iron, 11)));
        assertEquals(new VmStockGuard.Rejection("range", iron), guard.rejection(stock(iron, 5)));
        assertEquals(new VmStockGuard.Rejection("negative", root), guard.rejection(stock(iron, 8, root, -1)));
    }

    @Test
    void fuzzyDomainKeepsItsMembersInOrder() {
        var initial = stock(fresh, 1, worn, 1);
        var counter = new KeyCounter();
        initial.forEach((key, amount) -> counter.add(key, amount.longValue()));
        var builder = new VmStockGuard.Builder(initial, root, true);
        // Fuzzy order puts fresh (damage 0) before worn (damage 50). Changed amounts and a
        // different map order still pass. A damage-10 variant between them breaks the order, and
        // dropping worn removes a member.
        builder.domain(fresh, counter);
        var guard = builder.finish();

        assertTrue(guard.accepts(stock(worn, 3, fresh, 2)));
        assertEquals("domain_order",
            guard.rejection(stock(fresh, 1, AEItemKey.of(new ItemStack(sword, 1, 10)), 1, worn, 1)).kind());
        assertEquals("domain_removed", guard.rejection(stock(fresh, 1)).kind());
    }

    @Test
    void noGuardWithoutCompleteStockOrWithContradictoryReads() {
        var incomplete = new VmStockGuard.Builder(stock(iron, 3), root, false);
        incomplete.exact(iron);
        // The builder was told its stock is incomplete, so no guard is made even after an exact
        // read.
        assertNull(incomplete.finish());

        var contradictory = new VmStockGuard.Builder(stock(iron, 3), root, true);
        contradictory.read(iron, BigInteger.valueOf(3), BigInteger.valueOf(3), false);
        contradictory.read(iron, BigInteger.valueOf(3), BigInteger.valueOf(2), true);
        // The first read says 3 found is not short of 3, and the second says 3 found is short of
        // 2. No single amount fits both, so no guard is made.
        assertNull(contradictory.finish());
    }
}
