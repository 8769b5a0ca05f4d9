/*
 * Runs a native crafting calculation as a task on the pool and hands back a CompletableFuture for
 * its plan. Each attempt reads the grid's stock through NativeVmAccess, builds a fresh
 * NativeVmPlanningContext, and prepares and plans on the pool. It then checks on the server thread
 * that the stock still supports the plan: if not, the loop starts over; if so, the plan is turned
 * into a CraftingPlan, also on the server. Cancelling the future flags NativeVmAccess and
 * interrupts the pool thread, and NativeVmAccess turns either into a CancellationException at its
 * next read.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.minecraft.world.level.Level;

/**
 * Begins native crafting calculations for one grid: what the grid's crafting service calls. STOCK,
 * PREPARE and VM run on the crafting pool, VALIDATE and FINALIZE on the server thread.
 */
public final class NativeCraftingCalculator {
    private static final System.Logger LOGGER = System.getLogger("ACO.NativeVm");

    private final IGrid grid;
    private final Executor server;
    private final ExecutorService pool;

    public NativeCraftingCalculator(IGrid grid, Executor server, ExecutorService pool) {
        this.grid = grid;
        this.server = server;
        this.pool = pool;
    }

    public Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester requester,
            AEKey what, long amount, CalculationStrategy strategy) {
        var result = new CompletableFuture<ICraftingPlan>();
        var timing = new NativeVmTiming();
        // The access polls result::isCancelled, so a cancel is seen at the next read even before
        // the interrupt lands.
        var access = new NativeVmAccess(server, timing, result::isCancelled);
        var task = pool.submit(() -> {
            try {
                result.complete(calculate(level, requester, what, amount, strategy, timing, access));
            } catch (CancellationException cancelled) {
                // A cancellation thrown by a checkpoint or by an interrupted server wait ends the
                // future as cancelled rather than failed. Cancelling a future that is already
                // cancelled changes nothing.
                result.cancel(false);
            } catch (Throwable failure) {
                // Anything else, including an ArithmeticException from finish, reaches the caller
                // of get wrapped in an ExecutionException.
                result.completeExceptionally(failure);
            } finally {
                LOGGER.log(System.Logger.Level.INFO, "ACO_NATIVE_TIMING " + timing.summary());
            }
        });
        // Cancelling the calculation interrupts the pool thread that runs it.
        result.whenComplete((plan, failure) -> {
            // whenComplete fires on every completion, but only a cancellation interrupts;
            // cancelling a task that has already ended has no effect.
            if (result.isCancelled()) task.cancel(true);
        });
        return result;
    }

    private ICraftingPlan calculate(Level level, ICraftingSimulationRequester requester, AEKey what,
            long amount, CalculationStrategy strategy, NativeVmTiming timing, NativeVmAccess access) {
        timing.ae2Scheduled(access);
        while (true) {
            VmAccounting.Stock stock;
            try (var span = timing.phase(NativeVmTiming.Phase.STOCK)) {
                stock = access.read(NativeVmAccess.ReadKind.GRID,
                    () -> new VmAccounting.Stock(grid.getStorageService().getCachedInventory()));
            }
            // A new context for each attempt keeps nothing from a plan built on stock that has
            // since changed.
            var context = new NativeVmPlanningContext(grid, level, requester, stock, access, timing);
            try (var span = timing.phase(NativeVmTiming.Phase.PREPARE)) {
                context.prepare(what);
            }
            if (!context.requiresLiveAccess()) timing.graphScheduled();
            // Only CRAFT_LESS asks for the largest plannable amount. REPORT_MISSING_ITEMS and any
            // other strategy plan the full amount and record what is missing. The progress
            // listener is left empty.
            var quantities = context.plan(what, BigInteger.valueOf(amount),
                strategy == CalculationStrategy.CRAFT_LESS, work -> {});
            boolean holds = access.serve(NativeVmTiming.ServerCall.VALIDATE, () -> {
                try (var span = timing.phase(NativeVmTiming.Phase.VALIDATE)) {
                    return holds(context, quantities);
                }
            });
            // A plan that relied on stock the grid no longer holds is made again from the stock as
            // it is now.
            if (!holds) continue;
            return access.serve(NativeVmTiming.ServerCall.FINALIZE, () -> {
                try (var span = timing.phase(NativeVmTiming.Phase.FINALIZE)) {
                    return finish(context, quantities);
                }
            });
        }
    }

    /** The plan's stock guard decides; without one, every used item must still be stored. */
    private boolean holds(NativeVmPlanningContext context, VmQuantities quantities) {
        var inventory = grid.getStorageService().getCachedInventory();
        var guard = context.stockGuard();
        // With a guard, the fresh stock is compared against the reads the plan depended on.
        // Without one, each used amount is checked: a plan that used 3 logs fails once the grid
        // holds 2, and the caller replans.
        if (guard != null) return guard.accepts(new VmAccounting.Stock(inventory).amounts());
        for (var used : quantities.used().entrySet()) {
            if (BigInteger.valueOf(inventory.get(used.getKey())).compareTo(used.getValue()) < 0) return false;
        }
        return true;
    }

    private static ICraftingPlan finish(NativeVmPlanningContext context, VmQuantities quantities) {
        if (context.widePendingOutputs(quantities.crafts())) {
            throw new ArithmeticException("Crafting plan outputs exceed the grid's amounts");
        }
        var bindings = context.bindings();
        var patternTimes = new LinkedHashMap<IPatternDetails, Long>();
        // Crafts are keyed by the context's vm-N ids, which bindings maps back to patterns. A
        // count too large for a long makes longValueExact throw an ArithmeticException.
        quantities.crafts().forEach((id, count) -> patternTimes.put(bindings.get(id), count.longValueExact()));
        // The plan counts as a simulation exactly when something is missing.
        return new CraftingPlan(new GenericStack(quantities.root(), quantities.output().longValueExact()),
            quantities.bytes().longValueExact(), !quantities.missing().isEmpty(), quantities.multiplePaths(),
            counter(quantities.used()), counter(quantities.emitted()), counter(quantities.missing()),
            patternTimes);
    }

    private static KeyCounter counter(Map<AEKey, BigInteger> amounts) {
        var counter = new KeyCounter();
        // Each amount must fit a long; a larger one throws an ArithmeticException and fails the
        // whole calculation.
        amounts.forEach((key, amount) -> counter.add(key, amount.longValueExact()));
        return counter;
    }
}
