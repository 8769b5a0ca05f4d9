/*
 * Plans small requests through the fixture's NativeCraftingCalculator path and checks the
 * ICraftingPlan that comes back. The checks cover pattern call counts, used, missing and emitted
 * items, the simulation flag, the output amount and the byte count. Cases cover one and two
 * pattern levels, short stock, the craft-less strategy, an emitter, falling back from an
 * unfundable pattern, substitution, a returned container, cancellation and the logged timing
 * summary. Each test has its own fixture, and the AfterEach hook closes its executors.
 */
package com.jalbeno.addon.nativeengine;

import static com.jalbeno.addon.nativeengine.GridFixture.amounts;
import static com.jalbeno.addon.nativeengine.GridFixture.GEAR;
import static com.jalbeno.addon.nativeengine.GridFixture.GOLD;
import static com.jalbeno.addon.nativeengine.GridFixture.IRON;
import static com.jalbeno.addon.nativeengine.GridFixture.PLATE;
import static com.jalbeno.addon.nativeengine.GridFixture.item;
import static com.jalbeno.addon.nativeengine.GridFixture.processing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.stacks.AEItemKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The jobs of the start, each planned through NativeCraftingCalculator on a stand-in grid. */
class NativeCraftingCalculatorTest {
    private final GridFixture grid = new GridFixture();

    @AfterEach
    void close() throws InterruptedException {
        grid.close();
    }

    @Test
    void stockCoversRequestThroughOnePattern() throws Exception {
        var press = processing(List.of(IRON, 2), List.of(PLATE, 1));
        // Three PLATE need three calls of two IRON each: six of the seven stocked.
        var plan = grid.stock(IRON, 7).pattern(press).plan(PLATE, 3);

        assertEquals(Map.of(press, 3L), plan.patternTimes());
        assertEquals(Map.of(IRON, 6L), amounts(plan.usedItems()));
        // Six IRON in, one byte per item, and one byte per call.
        assertEquals(9, plan.bytes());
        assertFalse(plan.simulation());
        assertEquals(3, plan.finalOutput().amount());
    }

    @Test
    void requestCraftsThroughTwoLevels() throws Exception {
        var press = processing(List.of(IRON, 2), List.of(PLATE, 1));
        var assembler = processing(List.of(PLATE, 4), List.of(GEAR, 1));
        // One GEAR needs four PLATE; one is stocked, so three are pressed from six of the eight
        // IRON.
        var plan = grid.stock(IRON, 8).stock(PLATE, 1).pattern(press).pattern(assembler).plan(GEAR, 1);

        assertEquals(Map.of(assembler, 1L, press, 3L), plan.patternTimes());
        assertEquals(Map.of(PLATE, 1L, IRON, 6L), amounts(plan.usedItems()));
        assertTrue(amounts(plan.missingItems()).isEmpty());
    }

    @Test
    void shortStockGivesSimulationListingMissingItems() throws Exception {
        var press = processing(List.of(IRON, 2), List.of(PLATE, 1));
        // Five PLATE need ten IRON against seven stocked, so three are missing. All five calls are
        // still planned, all seven IRON are used, and the plan is marked as a simulation.
        var plan = grid.stock(IRON, 7).pattern(press).plan(PLATE, 5);

        assertTrue(plan.simulation());
        assertEquals(Map.of(IRON, 3L), amounts(plan.missingItems()));
        assertEquals(Map.of(press, 5L), plan.patternTimes());
        assertEquals(Map.of(IRON, 7L), amounts(plan.usedItems()));
    }

    @Test
    void craftLessPlansLargestAmountWithNothingMissing() throws Exception {
        var press = processing(List.of(IRON, 2), List.of(PLATE, 1));
        // With CRAFT_LESS, seven IRON fund floor(7 / 2) = 3 calls, so the output drops from five
        // to three with nothing missing.
        var plan = grid.stock(IRON, 7).pattern(press).plan(PLATE, 5, CalculationStrategy.CRAFT_LESS);

        assertEquals(3, plan.finalOutput().amount());
        assertFalse(plan.simulation());
        assertEquals(Map.of(press, 3L), plan.patternTimes());
    }

    @Test
    void emitterServesInputInsteadOfMissing() throws Exception {
        var press = processing(List.of(IRON, 2), List.of(PLATE, 1));
        grid.emitters.add(IRON);
        // Three PLATE need six IRON: the one stocked is used and the other five come from the
        // emitter, so nothing is missing.
        var plan = grid.stock(IRON, 1).pattern(press).plan(PLATE, 3);

        assertFalse(plan.simulation());
        assertEquals(Map.of(IRON, 5L), amounts(plan.emittedItems()));
        assertEquals(Map.of(IRON, 1L), amounts(plan.usedItems()));
    }

    @Test
    void unfundableFirstPatternFallsBackToSecond() throws Exception {
        var fromGold = processing(List.of(GOLD, 2), List.of(PLATE, 1));
        var fromIron = processing(List.of(IRON, 2), List.of(PLATE, 1));
        // fromGold is registered first but no gold is stocked. The plan uses fromIron alone for
        // three calls, and multiplePaths is set since PLATE has two patterns.
        var plan = grid.stock(IRON, 6).pattern(fromGold).pattern(fromIron).plan(PLATE, 3);

        assertEquals(Map.of(fromIron, 3L), plan.patternTimes());
        assertTrue(plan.multiplePaths());
        assertFalse(plan.simulation());
    }

    @Test
    void substitutionTakesStockedSubstitute() throws Exception {
        var coal = new Item("minecraft:coal");
        var charcoal = new Item("minecraft:charcoal");
        var stick = new Item("minecraft:stick");
        var torch = new Item("minecraft:torch");
        var recipe = new ShapedRecipe(1, 2, List.of(Ingredient.of(coal, charcoal), Ingredient.of(stick)),
            new ItemStack(torch, 4));
        // Coal goes in slot 0 and the stick in slot 3, with substitution on.
        var torches = GridFixture.crafting(recipe, true, coal, null, null, stick);
        // The rule the add-on reads from the recipe accepts charcoal in coal's cell.
        var rules = NativeCraftingRule.capture(torches, grid.level);
        assertTrue(rules[0].evaluate(AEItemKey.of(charcoal)).accepted());

        // Eight torches at four per call need two calls, so two charcoal and two sticks. No coal
        // is stocked, so the plan is whole only through the charcoal substitute.
        var plan = grid.stock(AEItemKey.of(charcoal), 2).stock(AEItemKey.of(stick), 2)
            .pattern(torches).plan(AEItemKey.of(torch), 8);

        assertFalse(plan.simulation());
        assertEquals(Map.of(AEItemKey.of(charcoal), 2L, AEItemKey.of(stick), 2L), amounts(plan.usedItems()));
        assertEquals(Map.of(torches, 2L), plan.patternTimes());
    }

    @Test
    void containerReturnedByInputIsUsedAgain() throws Exception {
        var mud = new GridFixture.Mud();
        // Each mix uses a water bucket and dirt, and fill turns a bucket back into a water bucket.
        // With one bucket stocked, three mud come out with nothing missing only because each mix
        // returns the bucket: fill and mix each run three times and a single bucket is used.
        var plan = grid.stock(AEItemKey.of(mud.bucket), 1).stock(AEItemKey.of(mud.dirt), 3)
            .pattern(mud.fill).pattern(mud.mix).plan(mud.mud, 3);

        assertFalse(plan.simulation());
        assertEquals(Map.of(mud.mix, 3L, mud.fill, 3L), plan.patternTimes());
        assertEquals(Map.of(AEItemKey.of(mud.bucket), 1L, AEItemKey.of(mud.dirt), 3L), amounts(plan.usedItems()));
    }

    @Test
    void cancelledCalculationEndsInCancellation() throws Exception {
        var press = processing(List.of(IRON, 2), List.of(PLATE, 1));
        // entered signals that the first lookup was reached, release lets it go on, and reads
        // counts every lookup.
        var entered = new CountDownLatch(1);
        var release = new CountDownLatch(1);
        var reads = new AtomicInteger();
        grid.producerRead = key -> {
            // Only the first read blocks, for up to ten seconds; if that wait is interrupted, the
            // interrupt flag is set again so later code can see it.
            if (reads.incrementAndGet() == 1) {
                entered.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        var future = grid.stock(IRON, 7).pattern(press).begin(PLATE, 3, CalculationStrategy.REPORT_MISSING_ITEMS);
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        // Cancelling happens while the first read is held. release then lets it return, and close
        // stops the executors before the counts are checked.
        future.cancel(true);
        release.countDown();
        grid.close();

        // A cancelled Future throws CancellationException from get.
        assertThrows(CancellationException.class, future::get);
        // The calculation stopped at its next checkpoint: no producer was read after the first.
        assertEquals(1, reads.get());
    }

    @Test
    void timingSummaryIsLoggedOnceWithPhasesAndCounters() throws Exception {
        grid.stock(IRON, 7).pattern(processing(List.of(IRON, 2), List.of(PLATE, 1))).plan(PLATE, 3);
        // summary closes the fixture first, so the line read is the one logged when the
        // calculation ended.
        var summary = grid.summary();

        assertEquals(1, grid.summaries.lines.size());
        // Each entry must appear as a substring of the summary, from the phase times to counters
        // such as plannerPath=pass=exact and one VALIDATE and one FINALIZE server call.
        for (var field : List.of("stockMs=", "prepareMs=", "vmMs=", "validateMs=", "finalizeMs=",
                "serverCalls={STOCK:", "VALIDATE:1,FINALIZE:1}", "stateCopies=", "branchTrials=",
                "aggregatedBlocks=", "plannerPath=pass=exact", "scheduler=ae2-pool-snapshot", "ae2ReadKinds={GRID:")) {
            assertTrue(summary.contains(field), field + " in " + summary);
        }
    }
}
