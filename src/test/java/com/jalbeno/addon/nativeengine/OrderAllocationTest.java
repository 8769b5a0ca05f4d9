package com.jalbeno.addon.nativeengine;

import static com.jalbeno.addon.nativeengine.GridFixture.item;
import static com.jalbeno.addon.nativeengine.GridFixture.processing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Requests that run through the order-allocation analyses, each with its plan worked out by hand
 * and planned the same with order allocation off.
 */
class OrderAllocationTest {
    private final AEItemKey iron = item("minecraft:iron_ingot");
    private final AEItemKey plate = item("ae2:iron_plate");
    private final AEItemKey gear = item("ae2:iron_gear");
    private final GridFixture grid = new GridFixture();

    @AfterEach
    void close() throws InterruptedException {
        grid.close();
    }

    /** Plans with order allocation on, checks the analysis ran, and that off plans the same. */
    private VmQuantities plan(AEKey what, long amount, boolean craftLess, String analysis) {
        var allocated = grid.quantities(what, amount, craftLess, true);
        assertTrue(grid.plannerPath.contains(analysis), grid.plannerPath);
        var stepwise = grid.quantities(what, amount, craftLess, false);
        assertEquals(List.of(stepwise.output(), stepwise.crafts(), stepwise.used(), stepwise.emitted(),
                stepwise.missing(), stepwise.bytes(), stepwise.multiplePaths()),
            List.of(allocated.output(), allocated.crafts(), allocated.used(), allocated.emitted(),
                allocated.missing(), allocated.bytes(), allocated.multiplePaths()));
        return allocated;
    }

    private static BigInteger big(long value) {
        return BigInteger.valueOf(value);
    }

    @Test
    void linearChainWithoutStockIsPlannedAtOnce() {
        var ore = item("minecraft:raw_iron");
        grid.pattern(processing(List.of(plate, 3), List.of(gear, 2))).pattern(processing(List.of(ore, 1), List.of(plate, 1)));
        var plan = plan(gear, 5, false, "linear=2");

        // Three gear calls need nine plates, nine plate calls nine raw iron, which is missing.
        assertEquals(Map.of("vm-0", big(3), "vm-1", big(9)), plan.crafts());
        assertEquals(Map.of(ore, big(9)), plan.missing());
        assertEquals(big(9 + 3 + 9 + 9), plan.bytes());
    }

    @Test
    void demandProgramPlansAWholeNumberOfPeriods() {
        grid.stock(iron, 20).pattern(processing(List.of(plate, 4), List.of(gear, 1)))
            .pattern(processing(List.of(iron, 2), List.of(plate, 1)));
        var plan = plan(gear, 2, false, "demand=2");

        assertEquals(Map.of("vm-0", big(2), "vm-1", big(8)), plan.crafts());
        assertEquals(Map.of(iron, big(16)), plan.used());
        assertEquals(big(2 * 5 + 8 * 3), plan.bytes());
    }

    @Test
    void supplyUpperBoundLimitsTheCraftLessSearch() {
        grid.stock(iron, 7).pattern(processing(List.of(iron, 2), List.of(plate, 1)));
        var plan = plan(plate, 10, true, "craftLessBound=3");

        assertEquals(big(3), plan.output());
        assertEquals(Map.of(iron, big(6)), plan.used());
    }

    @Test
    void unreachableRootSkipsTheAllOrNothingPass() {
        var gold = item("minecraft:gold_ingot");
        grid.stock(gold, 5).pattern(processing(List.of(iron, 2, plate, 1), List.of(gear, 1)));
        var plan = plan(gear, 2, false, "exactPass=unreachable");

        assertEquals(Map.of(iron, big(4), plate, big(2)), plan.missing());
    }

    @Test
    void supplyPotentialProvesTheStockShort() {
        grid.stock(iron, 3).pattern(processing(List.of(iron, 2), List.of(plate, 1)));
        var plan = plan(plate, 5, false, "exactPass=potential");

        assertEquals(Map.of(iron, big(7)), plan.missing());
        assertEquals(Map.of(iron, big(3)), plan.used());
    }

    @Test
    void zeroSupplyFailsAnUnfundedKeyAtOnce() throws Exception {
        var alloy = item("test:alloy");
        var tin = item("test:tin");
        var zinc = item("test:zinc");
        grid.stock(iron, 5).pattern(processing(List.of(alloy, 1), List.of(plate, 1)))
            .pattern(processing(List.of(iron, 1), List.of(plate, 1)))
            .pattern(processing(List.of(tin, 1), List.of(alloy, 1)))
            .pattern(processing(List.of(zinc, 1), List.of(alloy, 1)));
        var plan = plan(plate, 3, false, "zeroSupply={requests=2,");

        assertEquals(Map.of("vm-1", big(3)), plan.crafts());
        assertTrue(plan.multiplePaths());
        // Through the start, the alloy's two patterns are never tried: one trial, of the first plate pattern.
        grid.plan(plate, 3);
        var summary = grid.summary();
        assertTrue(summary.contains("branchTrials=1 "), summary);
    }
}
