/*
 * Plans requests through the fixture's quantities path on the calling thread with order allocation
 * on, and checks that the planner path names the expected analysis. It then plans the same request
 * with allocation off and requires output, crafts, used, emitted, missing, bytes and multiplePaths
 * to match. Each test then checks the allocated plan against figures worked by hand, covering
 * linear chains, demand programs, the craft-less bound, unreachable roots, short supply and
 * unfunded keys.
 */
package com.jalbeno.addon.nativeengine;

import static com.jalbeno.addon.nativeengine.GridFixture.GEAR;
import static com.jalbeno.addon.nativeengine.GridFixture.IRON;
import static com.jalbeno.addon.nativeengine.GridFixture.PLATE;
import static com.jalbeno.addon.nativeengine.GridFixture.item;
import static com.jalbeno.addon.nativeengine.GridFixture.processing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    private final GridFixture grid = new GridFixture();

    @AfterEach
    void close() throws InterruptedException {
        grid.close();
    }

    /** Plans with order allocation on, checks the analysis ran, and that off plans the same. */
    private VmQuantities plan(AEKey what, long amount, boolean craftLess, String analysis) {
        // plannerPath is set in the finally of quantities, so it is read right after the allocated
        // run, before the stepwise run overwrites it.
        var allocated = grid.quantities(what, amount, craftLess, true);
        assertTrue(grid.plannerPath.contains(analysis), grid.plannerPath);
        var stepwise = grid.quantities(what, amount, craftLess, false);
        // Seven fields compared as two lists give one assertion that prints both plans whole on
        // failure.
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
        grid.pattern(processing(List.of(PLATE, 3), List.of(GEAR, 2))).pattern(processing(List.of(ore, 1), List.of(PLATE, 1)));
        // Five GEAR at two per call need three calls (six GEAR).
        var plan = plan(GEAR, 5, false, "linear=2");

        // Three GEAR calls need nine plates, nine PLATE calls nine raw IRON, which is missing.
        assertEquals(Map.of("vm-0", big(3), "vm-1", big(9)), plan.crafts());
        assertEquals(Map.of(ore, big(9)), plan.missing());
        // One byte per input item and per call: three GEAR calls take nine plates (3 + 9) and nine
        // PLATE calls take nine ore (9 + 9), 30 in all.
        assertEquals(big(9 + 3 + 9 + 9), plan.bytes());
    }

    @Test
    void demandProgramPlansAWholeNumberOfPeriods() {
        grid.stock(IRON, 20).pattern(processing(List.of(PLATE, 4), List.of(GEAR, 1)))
            .pattern(processing(List.of(IRON, 2), List.of(PLATE, 1)));
        // Two GEAR need eight PLATE, pressed from sixteen of the twenty IRON. Bytes: each GEAR
        // call is four plates plus one (5), each press two IRON plus one (3), so 2 × 5 + 8 × 3 =
        // 34.
        var plan = plan(GEAR, 2, false, "demand=2");

        assertEquals(Map.of("vm-0", big(2), "vm-1", big(8)), plan.crafts());
        assertEquals(Map.of(IRON, big(16)), plan.used());
        assertEquals(big(2 * 5 + 8 * 3), plan.bytes());
    }

    @Test
    void stockedDemandProgramKeepsEquivalentSources() {
        var rod = item("test:rod");
        // Each GEAR takes four PLATE and one rod, so the two stocked rods cover two GEAR. Eight
        // PLATE come from sixteen IRON by either PLATE pattern, both two IRON per PLATE.
        grid.stock(IRON, 16).stock(rod, 2).pattern(processing(List.of(PLATE, 4, rod, 1), List.of(GEAR, 1)))
            .pattern(processing(List.of(IRON, 1), List.of(rod, 1)))
            .pattern(processing(List.of(IRON, 2), List.of(PLATE, 1))).pattern(processing(List.of(IRON, 4), List.of(PLATE, 2)));
        // The stocked rods bound the program, whose PLATE has two sources of the same batch.
        var plan = plan(GEAR, 2, false, "demand=2");

        assertEquals(Map.of("vm-0", big(2), "vm-1", big(8)), plan.crafts());
        assertEquals(Map.of(IRON, big(16), rod, big(2)), plan.used());
        assertTrue(plan.multiplePaths());
    }

    @Test
    void supplyUpperBoundLimitsTheCraftLessSearch() {
        grid.stock(IRON, 7).pattern(processing(List.of(IRON, 2), List.of(PLATE, 1)));
        // Seven IRON at two per PLATE bound the output at three, so a request of ten comes down to
        // three using six IRON.
        var plan = plan(PLATE, 10, true, "craftLessBound=3");

        assertEquals(big(3), plan.output());
        assertEquals(Map.of(IRON, big(6)), plan.used());
    }

    @Test
    void unreachableRootSkipsTheAllOrNothingPass() {
        var gold = item("minecraft:gold_ingot");
        // GEAR needs IRON and PLATE, and neither is stocked or has a pattern. Only gold is
        // stocked, so two GEAR leave four IRON and two PLATE missing.
        grid.stock(gold, 5).pattern(processing(List.of(IRON, 2, PLATE, 1), List.of(GEAR, 1)));
        var plan = plan(GEAR, 2, false, "exactPass=unreachable");

        assertEquals(Map.of(IRON, big(4), PLATE, big(2)), plan.missing());
    }

    @Test
    void supplyPotentialProvesTheStockShort() {
        grid.stock(IRON, 3).pattern(processing(List.of(IRON, 2), List.of(PLATE, 1)));
        // Five PLATE need ten IRON against three stocked, so seven are missing and all three are
        // used.
        var plan = plan(PLATE, 5, false, "exactPass=potential");

        assertEquals(Map.of(IRON, big(7)), plan.missing());
        assertEquals(Map.of(IRON, big(3)), plan.used());
    }

    @Test
    void zeroSupplyFailsAnUnfundedKeyAtOnce() throws Exception {
        var alloy = item("test:alloy");
        var tin = item("test:tin");
        var zinc = item("test:zinc");
        // PLATE comes from alloy (registered first) or from IRON, and alloy from tin or zinc,
        // neither stocked. Five IRON cover three PLATE by the second pattern, so crafts holds vm-1
        // alone.
        grid.stock(IRON, 5).pattern(processing(List.of(alloy, 1), List.of(PLATE, 1)))
            .pattern(processing(List.of(IRON, 1), List.of(PLATE, 1)))
            .pattern(processing(List.of(tin, 1), List.of(alloy, 1)))
            .pattern(processing(List.of(zinc, 1), List.of(alloy, 1)));
        var plan = plan(PLATE, 3, false, "zeroSupply={requests=2,");

        assertEquals(Map.of("vm-1", big(3)), plan.crafts());
        assertTrue(plan.multiplePaths());
        // Through the start, the alloy's two patterns are never tried: one trial, of the first PLATE pattern.
        grid.plan(PLATE, 3);
        var summary = grid.summary();
        assertTrue(summary.contains("branchTrials=1 "), summary);
    }
}
