/*
 * Plans requests against a GridFixture grid and checks the planner's rules and failure paths. Each
 * test stocks items, registers patterns, plans one request and compares call counts and used or
 * missing amounts with numbers worked out by hand. Two tests set a producerRead hook that changes
 * the stock while the plan is made. One test reads the failure from the future that begin returns.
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
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.stacks.AEItemKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The VM's rules and the start's error paths, planned through the start. */
class PlanningRulesTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts from an empty grid;
     * close releases that grid after the test.
     */
    private final GridFixture grid = new GridFixture();

    @AfterEach
    void close() throws InterruptedException {
        grid.close();
    }

    @Test
    void rootIsCraftedEvenWhenStored() throws Exception {
        // Five plates are in stock, yet the expected plan runs the press once and uses two iron,
        // so the requested item is crafted rather than taken from stock.
        var press = processing(List.of(IRON, 2), List.of(PLATE, 1));
        var plan = grid.stock(IRON, 2).stock(PLATE, 5).pattern(press).plan(PLATE, 1);

        assertEquals(Map.of(press, 1L), plan.patternTimes());
        assertEquals(Map.of(IRON, 2L), amounts(plan.usedItems()));
    }

    @Test
    void patternsTouchingAnAncestorAreNotTried() throws Exception {
        var a = item("test:a");
        var b = item("test:b");
        // a needs b and b needs a, so b's pattern would consume a, which is already being crafted
        // above it. b is left missing and only aFromB runs, once.
        var aFromB = processing(List.of(b, 1), List.of(a, 1));
        var bFromA = processing(List.of(a, 1), List.of(b, 1));
        var plan = grid.pattern(aFromB).pattern(bFromA).plan(a, 1);

        assertTrue(plan.simulation());
        assertEquals(Map.of(b, 1L), amounts(plan.missingItems()));
        assertEquals(Map.of(aFromB, 1L), plan.patternTimes());
    }

    @Test
    void simulationCraftsWhatAlternativesCanThenLetsTheFirstCoverTheRest() throws Exception {
        // Two iron fund one fromIron call. The other two plates fall to fromGold, the first
        // registered pattern, at two gold each, so four gold are missing.
        var fromGold = processing(List.of(GOLD, 2), List.of(PLATE, 1));
        var fromIron = processing(List.of(IRON, 2), List.of(PLATE, 1));
        var plan = grid.stock(IRON, 2).pattern(fromGold).pattern(fromIron).plan(PLATE, 3);

        assertTrue(plan.simulation());
        assertEquals(Map.of(fromIron, 1L, fromGold, 2L), plan.patternTimes());
        assertEquals(Map.of(GOLD, 4L), amounts(plan.missingItems()));
    }

    @Test
    void fuzzyInputTakesVariantsInFuzzyOrder() throws Exception {
        var sword = new Item("minecraft:iron_sword", null, 250);
        var nugget = new Item("minecraft:iron_nugget");
        var smelt = GridFixture.crafting(new ShapelessRecipe(List.of(Ingredient.of(sword)), new ItemStack(nugget, 1)),
            true, sword);
        // Damage 3 sorts before damage 40 in fuzzy order, so the fresh sword is taken first and
        // the second nugget needs one worn sword.
        var worn = AEItemKey.of(new ItemStack(sword, 1, 40));
        var fresh = AEItemKey.of(new ItemStack(sword, 1, 3));
        var plan = grid.stock(worn, 2).stock(fresh, 1).pattern(smelt).plan(AEItemKey.of(nugget), 2);

        assertFalse(plan.simulation());
        assertEquals(Map.of(fresh, 1L, worn, 1L), amounts(plan.usedItems()));
    }

    @Test
    void remaindersComeBackOnlyAfterTheCall() throws Exception {
        var bucket = new Item("minecraft:bucket");
        var waterBucket = new Item("minecraft:water_bucket", bucket, 0);
        var mud = new Item("minecraft:mud");
        var fill = processing(List.of(AEItemKey.of(bucket), 1), List.of(AEItemKey.of(waterBucket), 1));
        var mix = GridFixture.crafting(new ShapelessRecipe(List.of(Ingredient.of(waterBucket), Ingredient.of(waterBucket)),
            new ItemStack(mud, 1)), false, waterBucket, waterBucket);
        // mix needs two water buckets, so fill runs twice and needs two buckets. Only one is
        // stocked, and the bucket that mix hands back appears only after mix runs, so one bucket
        // is missing.
        var plan = grid.stock(AEItemKey.of(bucket), 1).pattern(fill).pattern(mix).plan(AEItemKey.of(mud), 1);

        assertEquals(Map.of(AEItemKey.of(bucket), 1L), amounts(plan.missingItems()));
    }

    @Test
    void craftLessWithNothingPlannableReportsMissing() throws Exception {
        var press = processing(List.of(IRON, 2), List.of(PLATE, 1));
        // Each call needs two iron and only one is stocked, so no call can be funded and the full
        // request stays. Four calls need eight iron, and with one stocked, seven are missing.
        var plan = grid.stock(IRON, 1).pattern(press).plan(PLATE, 4, CalculationStrategy.CRAFT_LESS);

        assertTrue(plan.simulation());
        assertEquals(4, plan.finalOutput().amount());
        assertEquals(Map.of(IRON, 7L), amounts(plan.missingItems()));
    }

    @Test
    void planPastLongAmountsFails() {
        var slag = item("test:slag");
        grid.emitters.add(IRON);
        // IRON is emitted, so inputs never run short. Each call yields Long.MAX_VALUE slag, so two
        // calls overflow a long, and the ArithmeticException reaches the caller as the cause of
        // the future's ExecutionException.
        grid.pattern(processing(List.of(IRON, 1), List.of(PLATE, 1, slag, Long.MAX_VALUE)));
        var failure = assertThrows(ExecutionException.class,
            () -> grid.begin(PLATE, 2, CalculationStrategy.REPORT_MISSING_ITEMS).get(30, TimeUnit.SECONDS));

        assertInstanceOf(ArithmeticException.class, failure.getCause());
    }

    @Test
    void planIsMadeAgainWhenStockItReliedOnIsGone() throws Exception {
        var press = processing(List.of(IRON, 2), List.of(PLATE, 1));
        // The grid's IRON is taken away while the first plan is being made.
        grid.producerRead = key -> grid.stock.add(IRON, -grid.stock.get(IRON));
        // Planned again from the emptied stock, three plates need six iron, and all six are
        // missing.
        var plan = grid.stock(IRON, 6).pattern(press).plan(PLATE, 3);

        assertTrue(plan.simulation());
        assertEquals(Map.of(IRON, 6L), amounts(plan.missingItems()));
    }
}
