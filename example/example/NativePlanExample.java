/*
 * Sets up a small crafting network by hand, runs one native plan for 16 torches through
 * NativeCraftingCalculator, and prints the result. Three patterns make planks from logs, sticks
 * from planks, and torches from coal or charcoal plus sticks. The stock holds three logs and two
 * charcoal, and coal is marked emittable. The calculator gets the grid, a single server thread and
 * a two-thread pool, and the main thread blocks on the future it returns. By the recipes alone, 16
 * torches at four per craft take four torch crafts, which need four sticks (one stick craft, two
 * planks, one log) and four coal or charcoal.
 */
package example;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.me.Grid;
import appeng.me.GridNode;
import appeng.me.service.CraftingService;
import appeng.me.service.StorageService;

import com.jalbeno.addon.nativeengine.NativeCraftingCalculator;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/** Does the host's part: a stand-in grid, a server thread and a pool; the add-on plans 16 torches. */
public final class NativePlanExample {
    public static void main(String[] args) throws Exception {
        var level = new Level();
        var log = new Item("minecraft:oak_log");
        var planks = new Item("minecraft:oak_planks");
        var stick = new Item("minecraft:stick");
        var coal = new Item("minecraft:coal");
        var charcoal = new Item("minecraft:charcoal");
        var torch = new Item("minecraft:torch");
        var pattern = AEItemKey.of(new Item("ae2:crafting_pattern"));

        // Processing: one log gives four planks. Crafting: two planks give four sticks; coal or,
        // with substitution, charcoal over a stick gives four torches.
        var sawmill = new AEProcessingPattern(pattern, List.of(new GenericStack(AEItemKey.of(log), 1)),
            List.of(new GenericStack(AEItemKey.of(planks), 4)));
        // The nine-slot array is the crafting grid read row by row, so planks in slots 0 and 3 sit
        // one above the other, matching the recipe's width of one and height of two.
        var sticks = new AECraftingPattern(pattern,
            new ShapedRecipe(1, 2, List.of(Ingredient.of(planks), Ingredient.of(planks)), new ItemStack(stick, 4)),
            new ItemStack[] {new ItemStack(planks, 1), null, null, new ItemStack(planks, 1), null, null,
                null, null, null}, false, level);
        // Only this pattern passes true where the stick pattern passes false; this is the flag the
        // note above calls substitution, which lets charcoal fill the slot given as coal.
        var torches = new AECraftingPattern(pattern,
            new ShapedRecipe(1, 2, List.of(Ingredient.of(coal, charcoal), Ingredient.of(stick)),
                new ItemStack(torch, 4)),
            new ItemStack[] {new ItemStack(coal, 1), null, null, new ItemStack(stick, 1), null, null,
                null, null, null}, true, level);

        var stock = new KeyCounter();
        stock.add(AEItemKey.of(log), 3);
        stock.add(AEItemKey.of(charcoal), 2);
        // A level emitter crafts coal on demand.
        var crafting = new CraftingService(List.<IPatternDetails>of(sawmill, sticks, torches),
            Set.of(AEItemKey.of(coal)));
        var grid = new Grid(crafting, new StorageService(stock));
        var node = new GridNode(grid);

        var server = Executors.newSingleThreadExecutor();
        var pool = Executors.newFixedThreadPool(2);
        try {
            var calculator = new NativeCraftingCalculator(grid, server, pool);
            // get blocks until the pool finishes. A failure reaches main as an ExecutionException
            // and ends it through throws Exception.
            var plan = calculator.beginCraftingCalculation(level, () -> node, AEItemKey.of(torch), 16,
                CalculationStrategy.REPORT_MISSING_ITEMS).get();
            System.out.println("final output: " + plan.finalOutput().what() + " x" + plan.finalOutput().amount());
            System.out.println("simulation: " + plan.simulation() + ", multiple paths: " + plan.multiplePaths()
                + ", bytes: " + plan.bytes());
            plan.patternTimes().forEach((details, times) ->
                System.out.println("craft " + details.getPrimaryOutput().what() + " x" + times));
            print("used", plan.usedItems());
            print("emitted", plan.emittedItems());
            print("missing", plan.missingItems());
        } finally {
            // Shutting down in finally stops both executors even when get throws, since their
            // non-daemon threads would otherwise keep the program running.
            pool.shutdownNow();
            server.shutdownNow();
        }
    }

    private static void print(String label, KeyCounter items) {
        // An empty counter prints nothing, so a section with no entries is simply absent from the
        // output.
        for (var entry : items) System.out.println(label + ": " + entry.getKey() + " x" + entry.getValue());
    }
}
