/*
 * Builds a grid from a stock counter, a list of patterns and a set of emittable keys, then plans
 * requests on it. Planning goes either through NativeCraftingCalculator, with a single-thread
 * server executor and a two-thread pool, or directly through a NativeVmPlanningContext on the
 * calling thread. Tests chain stock and pattern to fill the grid, then call plan, begin or
 * quantities; each of these builds a fresh Grid from the current fields, so later additions count
 * for later plans. The producerRead hook runs before every pattern lookup. A capture on the
 * "ACO.NativeVm" logger collects the timing summaries, and close stops both executors and detaches
 * that capture.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.me.Grid;
import appeng.me.GridNode;
import appeng.me.service.CraftingService;
import appeng.me.service.StorageService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

/** A stand-in grid with a server thread and a crafting pool, planned through the start. */
final class GridFixture implements AutoCloseable {
    /**
     * The one definition key shared by every pattern built through processing and crafting.
     */
    static final AEItemKey DEFINITION = AEItemKey.of(new Item("ae2:pattern"));
    static final AEItemKey IRON = item("minecraft:iron_ingot");
    static final AEItemKey GOLD = item("minecraft:gold_ingot");
    static final AEItemKey PLATE = item("ae2:iron_plate");
    static final AEItemKey GEAR = item("ae2:iron_gear");

    /** Mud: a water bucket and dirt, the bucket coming back; a bucket is filled by processing. */
    static final class Mud {
        final Item bucket = new Item("minecraft:bucket");
        final Item waterBucket = new Item("minecraft:water_bucket", bucket, 0);
        final Item dirt = new Item("minecraft:dirt");
        final AEItemKey mud = item("minecraft:mud");
        /**
         * fill turns one bucket into one water bucket; mix takes a water bucket and dirt from the
         * first two cells and gives one mud.
         */
        final AEProcessingPattern fill = processing(List.of(AEItemKey.of(bucket), 1), List.of(AEItemKey.of(waterBucket), 1));
        final AECraftingPattern mix = crafting(new ShapelessRecipe(List.of(Ingredient.of(waterBucket), Ingredient.of(dirt)),
            new ItemStack(mud.getItem(), 1)), false, waterBucket, dirt);
    }

    /**
     * A single static level, so patterns built by the static crafting helper and the fixture's
     * level field refer to the same object.
     */
    static final Level LEVEL = new Level();

    final Level level = LEVEL;
    /**
     * The counter the storage service is built on; stock adds to it before planning.
     */
    final KeyCounter stock = new KeyCounter();
    final List<IPatternDetails> patterns = new ArrayList<>();
    /**
     * Keys the crafting service reports as emittable, since canEmitFor delegates to a service
     * built with this set.
     */
    final Set<AEKey> emitters = new HashSet<>();
    /**
     * Both executors go to NativeCraftingCalculator in begin, and close shuts down both.
     */
    final ExecutorService server = Executors.newSingleThreadExecutor();
    final ExecutorService pool = Executors.newFixedThreadPool(2);
    /** The messages one logger logs until the capture is closed. */
    static final class LogCapture extends Handler implements AutoCloseable {
        /**
         * A copy-on-write list lets publish add lines from executor threads while the test thread
         * reads them.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        private final Logger logger;

        /**
         * Attaching in the constructor starts capture when the fixture is built, before any plan.
         * The logger is looked up by name, so it receives every message of that logger until
         * close.
         */
        LogCapture(String name) {
            logger = Logger.getLogger(name);
            logger.addHandler(this);
        }

        @Override
        public void publish(LogRecord record) {
            // Only the unformatted message is kept; level and parameters are dropped.
            lines.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        /**
         * Removes the handler only; lines already captured stay readable, which summary relies on
         * after closing.
         */
        @Override
        public void close() {
            logger.removeHandler(this);
        }
    }

    /** The timing summary lines logged while this fixture plans. */
    final LogCapture summaries = new LogCapture("ACO.NativeVm");

    /** Runs on the server thread before each producer read of the grid's crafting service. */
    Consumer<AEKey> producerRead = key -> {};

    static AEItemKey item(String id) {
        return AEItemKey.of(new Item(id));
    }

    /** A processing pattern: inputs and outputs alternate key and amount. */
    static AEProcessingPattern processing(List<Object> inputs, List<Object> outputs) {
        return new AEProcessingPattern(DEFINITION, stacks(inputs), stacks(outputs));
    }

    /**
     * Reads the list in pairs, a key at i and its amount at i + 1, so the list must have even
     * length. For example List.of(IRON, 2, PLATE, 1) gives IRON×2 and PLATE×1.
     */
    private static List<GenericStack> stacks(List<Object> flat) {
        var result = new ArrayList<GenericStack>();
        for (int i = 0; i < flat.size(); i += 2) {
            result.add(new GenericStack((AEKey) flat.get(i), ((Number) flat.get(i + 1)).longValue()));
        }
        return result;
    }

    /** A crafting pattern whose grid holds one of each given item from the first cell on. */
    static AECraftingPattern crafting(CraftingRecipe recipe, boolean substitute, Item... cells) {
        // The nine-slot grid fills from slot 0 in the order given, and null cells and unfilled
        // slots stay empty. For example, coal, null, null, stick puts coal in slot 0 and stick in
        // slot 3.
        var grid = new ItemStack[9];
        for (int i = 0; i < cells.length; i++) grid[i] = cells[i] == null ? null : new ItemStack(cells[i], 1);
        return new AECraftingPattern(DEFINITION, recipe, grid, substitute, LEVEL);
    }

    /**
     * Returns this so stock and pattern calls chain before a plan.
     */
    GridFixture stock(AEKey key, long amount) {
        stock.add(key, amount);
        return this;
    }

    GridFixture pattern(IPatternDetails pattern) {
        patterns.add(pattern);
        return this;
    }

    /**
     * Each call builds a new CraftingService and Grid over the current patterns, emitters and
     * stock.
     */
    private Grid grid() {
        var service = new CraftingService(patterns, emitters);
        return new Grid(new ICraftingService() {
            @Override
            public Collection<IPatternDetails> getCraftingFor(AEKey key) {
                // The hook runs before delegating, so a hook that blocks holds the lookup itself;
                // the cancellation test pauses the calculation this way at its first read.
                producerRead.accept(key);
                return service.getCraftingFor(key);
            }

            @Override
            public boolean canEmitFor(AEKey key) {
                return service.canEmitFor(key);
            }

            @Override
            public AEKey getFuzzyCraftable(AEKey key, Predicate<AEKey> filter) {
                return service.getFuzzyCraftable(key, filter);
            }
        }, new StorageService(stock));
    }

    Future<ICraftingPlan> begin(AEKey what, long amount, CalculationStrategy strategy) {
        var grid = grid();
        // The node supplier handed to the calculator returns this one node each time it is asked.
        var node = new GridNode(grid);
        return new NativeCraftingCalculator(grid, server, pool)
            .beginCraftingCalculation(level, () -> node, what, amount, strategy);
    }

    /** The planner path of the last plan made through quantities. */
    String plannerPath;

    /** Plans through a planning context on this thread, with order allocation on or off. */
    VmQuantities quantities(AEKey what, long amount, boolean craftLess, boolean orderAllocation) {
        var grid = grid();
        var node = new GridNode(grid);
        // One timing object is shared by the access and the context, so its summary covers both.
        var timing = new NativeVmTiming();
        // Runnable::run as the access's first argument runs each task handed to it inline, so this
        // path plans wholly on the calling thread.
        var context = new NativeVmPlanningContext(grid, level, () -> node, new VmAccounting.Stock(stock),
            new NativeVmAccess(Runnable::run, timing, () -> false), timing);
        context.setOrderAllocation(orderAllocation);
        context.prepare(what);
        try {
            // The work callback is discarded.
            return context.plan(what, BigInteger.valueOf(amount), craftLess, work -> {});
        } finally {
            // Set in finally so plannerPath reflects the run even when plan throws. The regex
            // keeps the token after "plannerPath=" up to the next space: "...
            // plannerPath=pass=exact scheduler=..." gives "pass=exact". With no match, replaceAll
            // leaves the whole summary.
            plannerPath = timing.summary().replaceAll(".*plannerPath=(\\S*) .*", "$1");
        }
    }

    ICraftingPlan plan(AEKey what, long amount, CalculationStrategy strategy) throws Exception {
        // The 30-second bound turns a calculation that never finishes into a TimeoutException
        // instead of a hung test.
        return begin(what, amount, strategy).get(30, TimeUnit.SECONDS);
    }

    ICraftingPlan plan(AEKey what, long amount) throws Exception {
        return plan(what, amount, CalculationStrategy.REPORT_MISSING_ITEMS);
    }

    /**
     * Copies the counter into an insertion-ordered map; tests compare it with Map.of, whose
     * equality ignores order.
     */
    static Map<AEKey, Long> amounts(KeyCounter counter) {
        var result = new java.util.LinkedHashMap<AEKey, Long>();
        for (var entry : counter) result.put(entry.getKey(), entry.getValue());
        return result;
    }

    /** The summary of the last calculation, once its pool task has ended. */
    String summary() throws InterruptedException {
        close();
        return summaries.lines.getLast();
    }

    @Override
    public void close() throws InterruptedException {
        // shutdownNow interrupts running tasks; only the pool is awaited. close may run twice, as
        // when summary is called and the AfterEach hook closes again; shutting down a stopped
        // executor or removing an absent handler does nothing.
        pool.shutdownNow();
        server.shutdownNow();
        pool.awaitTermination(10, TimeUnit.SECONDS);
        summaries.close();
    }
}
