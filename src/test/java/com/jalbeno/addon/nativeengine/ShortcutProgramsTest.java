/*
 * Plans requests that run through the VM's shortcut paths and checks them against plans worked out
 * by hand: a fill-and-mix chain, a batch of funded calls, a tool that wears down, a re-check of a
 * finished plan against the stock, and branch profiling. Several tests also read grid.summary() to
 * see which path ran. The profiling test lowers a logging threshold through a system property and
 * clears it in a finally block.
 */
package com.jalbeno.addon.nativeengine;

import static com.jalbeno.addon.nativeengine.GridFixture.amounts;
import static com.jalbeno.addon.nativeengine.GridFixture.GOLD;
import static com.jalbeno.addon.nativeengine.GridFixture.IRON;
import static com.jalbeno.addon.nativeengine.GridFixture.PLATE;
import static com.jalbeno.addon.nativeengine.GridFixture.item;
import static com.jalbeno.addon.nativeengine.GridFixture.processing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;

import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Requests that run through the VM's shortcut programs, with plans worked out by hand. */
class ShortcutProgramsTest {
    private final GridFixture grid = new GridFixture();

    @AfterEach
    void close() throws InterruptedException {
        grid.close();
    }

    @Test
    void formulaRegionCoversCallsThatReturnTheirContainerUpToTheStockBoundary() throws Exception {
        var mud = new GridFixture.Mud();
        // Only one bucket is stocked, yet fill runs ten times with no bucket missing, so each mix
        // passes its bucket on to the next fill. Every mix takes one dirt, so six stocked leaves
        // four missing. The bytes work out as (4 + 2) × 10 = 60.
        var plan = grid.stock(AEItemKey.of(mud.bucket), 1).stock(AEItemKey.of(mud.dirt), 6)
            .pattern(mud.fill).pattern(mud.mix).plan(mud.mud, 10);

        assertTrue(plan.simulation());
        assertEquals(Map.of(mud.mix, 10L, mud.fill, 10L), plan.patternTimes());
        assertEquals(Map.of(AEItemKey.of(mud.dirt), 4L), amounts(plan.missingItems()));
        assertEquals(Map.of(AEItemKey.of(mud.bucket), 1L, AEItemKey.of(mud.dirt), 6L), amounts(plan.usedItems()));
        // Per mud: water bucket, dirt, the returned bucket and the call; per water bucket: bucket and call.
        assertEquals(60, plan.bytes());
        // The summary must not report zero aggregated blocks, so at least one block was
        // aggregated.
        var summary = grid.summary();
        assertFalse(summary.contains("aggregatedBlocks=0"), summary);
    }

    @Test
    void batchRunsFundedCallsAtOnceAndTheRestStepByStep() throws Exception {
        var fromGold = processing(List.of(GOLD, 2), List.of(PLATE, 1));
        var fromIron = processing(List.of(IRON, 2), List.of(PLATE, 1));
        // Fifteen iron at two per call gives seven calls using fourteen iron, with one left over.
        // The last three plates cost 3 × 2 = 6 gold, and with two patterns in play the plan
        // reports multiple paths.
        var plan = grid.stock(IRON, 15).pattern(fromGold).pattern(fromIron).plan(PLATE, 10);

        // Iron funds seven calls; the simulation lets the first pattern cover the other three.
        assertTrue(plan.simulation());
        assertEquals(Map.of(fromIron, 7L, fromGold, 3L), plan.patternTimes());
        assertEquals(Map.of(GOLD, 6L), amounts(plan.missingItems()));
        assertEquals(Map.of(IRON, 14L), amounts(plan.usedItems()));
        assertTrue(plan.multiplePaths());
        var summary = grid.summary();
        assertFalse(summary.contains("aggregatedBlocks=0"), summary);
    }

    @Test
    void wornToolServesCallsInARowUntilItBreaks() throws Exception {
        var hammer = new Item("test:hammer", null, 3) {
            @Override
            public ItemStack getCraftingRemainingItem(ItemStack stack) {
                // Each use adds one damage, and no remainder is left once damage reaches 3. A
                // fresh hammer therefore lasts three calls, and two hammers cover the five
                // requested.
                int damage = stack.getDamageValue() + 1;
                return damage >= getMaxDamage() ? null : new ItemStack(this, 1, damage);
            }
        };
        var ingot = new Item("minecraft:iron_ingot");
        var press = GridFixture.crafting(new ShapelessRecipe(List.of(Ingredient.of(hammer), Ingredient.of(ingot)),
            new ItemStack(new Item("ae2:plate"), 1)), true, hammer, ingot);
        var plates = press.getPrimaryOutput().what();
        var plan = grid.stock(AEItemKey.of(hammer), 2).stock(AEItemKey.of(ingot), 10).pattern(press).plan(plates, 5);

        // Fuzzy order takes the fresher hammer first, so both fresh hammers are worn in turn.
        assertFalse(plan.simulation());
        assertEquals(Map.of(press, 5L), plan.patternTimes());
        assertEquals(Map.of(AEItemKey.of(hammer), 2L, AEItemKey.of(ingot), 5L), amounts(plan.usedItems()));
    }

    @Test
    void validateKeepsAPlanWhenOnlyKeysItNeverReadChange() throws Exception {
        var dirt = item("minecraft:dirt");
        // Every stock read adds one dirt, a key the press plan never reads, so a single validation
        // keeps the first plan.
        grid.producerRead = key -> grid.stock.add(dirt, 1);
        var press = processing(List.of(IRON, 2), List.of(PLATE, 1));
        var plan = grid.stock(IRON, 6).pattern(press).plan(PLATE, 3);

        assertEquals(Map.of(press, 3L), plan.patternTimes());
        var summary = grid.summary();
        assertTrue(summary.contains("VALIDATE:1,"), summary);
    }

    @Test
    void validatePlansAgainWhenTheStockWouldChangeThePlan() throws Exception {
        var fromGold = processing(List.of(GOLD, 2), List.of(PLATE, 1));
        var fromIron = processing(List.of(IRON, 2), List.of(PLATE, 1));
        // Gold arrives while the first plan is made from IRON; the used IRON is still there.
        grid.producerRead = key -> {
            if (grid.stock.get(GOLD) == 0) grid.stock.add(GOLD, 6);
        };
        var plan = grid.stock(IRON, 6).pattern(fromGold).pattern(fromIron).plan(PLATE, 3);

        assertEquals(Map.of(fromGold, 3L), plan.patternTimes());
        assertEquals(Map.of(GOLD, 6L), amounts(plan.usedItems()));
        var summary = grid.summary();
        assertTrue(summary.contains("VALIDATE:2,"), summary);
    }

    @Test
    void branchProfileReportsOnlyPastItsTrialThreshold() throws Exception {
        var fromGold = processing(List.of(GOLD, 2), List.of(PLATE, 1));
        var fromIron = processing(List.of(IRON, 2), List.of(PLATE, 1));
        grid.stock(IRON, 6).pattern(fromGold).pattern(fromIron);
        List<String> lines;
        // LogCapture collects lines from the named logger, and lines keeps that list so the checks
        // after the block still see it. The first plan at the default threshold must log nothing;
        // setting minimumTrials to 1 makes the second plan log.
        try (var profile = new GridFixture.LogCapture("ACO.VmBranchProfile")) {
            lines = profile.lines;
            grid.plan(PLATE, 1);
            assertTrue(lines.isEmpty(), lines.toString());
            System.setProperty("jalbeno.branches.minimumTrials", "1");
            grid.plan(PLATE, 1);
        } finally {
            // Cleared in finally, so the lowered threshold cannot reach later tests even if a plan
            // throws.
            System.clearProperty("jalbeno.branches.minimumTrials");
        }

        assertTrue(lines.contains("ACO_VM_QUOTA failures=0 isolatedProbes=0 inclusiveProbeWork=0"), lines.toString());
        assertTrue(lines.contains("ACO_VM_REQUEST key=" + PLATE + " count=1"), lines.toString());
        // One request for one plate gives one branch trial at PLATE, rejected and not applied.
        assertTrue(lines.contains("ACO_VM_BRANCH key=" + PLATE + " trials=1 rejected=1 boundary=0 applied=0"),
            lines.toString());
    }
}
