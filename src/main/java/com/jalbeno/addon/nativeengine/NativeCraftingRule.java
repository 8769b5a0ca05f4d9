/*
 * Decides whether an item may stand in for one input of a crafting pattern. It does this by
 * replaying the pattern's shaped or shapeless recipe on a 3×3 grid, with the candidate placed in
 * that input's slot, and reports what the substituted item leaves behind. capture reads the recipe
 * out of the pattern by reflection and builds one rule per condensed input; the rules share one
 * grid and one remainder table. evaluate then answers per key and caches grid matches per item. A
 * null result means undecided, which is kept apart from a rejection.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AECraftingPattern;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

/** Substitution checks for one shaped or shapeless crafting pattern. */
final class NativeCraftingRule {
    /**
     * remainder is what the accepted item leaves in the grid, or null when it leaves nothing.
     */
    record Decision(boolean accepted, AEKey remainder) {}

    private static final Decision REJECTED = new Decision(false, null);
    /**
     * Null when the recipe field cannot be found or opened; capture then returns null for every
     * pattern.
     */
    private static final Field RECIPE = recipeField();

    private final List<Set<Item>> ingredients;
    /**
     * Row-major 3×3 grid (index y*3+x) with null for empty cells, shared by all rules of a
     * pattern.
     */
    private final Item[] encoded;
    /**
     * Zero width marks a shapeless recipe; matches branches on it.
     */
    private final int width;
    private final int height;
    private final int slot;
    private final AEKey primary;
    /**
     * Only items whose class is exactly Item have an entry, possibly mapped to null for no
     * remainder. containsKey therefore separates a known empty remainder from an unknown one.
     */
    private final Map<Item, AEKey> remainders;
    private final Map<Item, Boolean> matches = new IdentityHashMap<>();

    private NativeCraftingRule(
            List<Set<Item>> ingredients,
            Item[] encoded,
            int width,
            int height,
            int slot,
            AEKey primary,
            Map<Item, AEKey> remainders) {
        this.ingredients = ingredients;
        this.encoded = encoded;
        this.width = width;
        this.height = height;
        this.slot = slot;
        this.primary = primary;
        this.remainders = remainders;
    }

    static NativeCraftingRule[] capture(AECraftingPattern pattern, Level level) {
        // Null here means no rule can be built, not that substitution is refused.
        if (!pattern.canSubstitute() || RECIPE == null) return null;
        try {
            var recipe = (CraftingRecipe) RECIPE.get(pattern);
            if (recipe.getClass() != ShapedRecipe.class
                    && recipe.getClass() != ShapelessRecipe.class) return null;
            var produced = recipe.getResultItem(level.registryAccess());
            var output = pattern.getPrimaryOutput();
            // The replay only counts when the recipe yields exactly the pattern's primary output,
            // same key and count.
            if (!Objects.equals(AEItemKey.of(produced), output.what()) || produced.getCount() != output.amount()) {
                return null;
            }

            var ingredients = new ArrayList<Set<Item>>();
            var returns = new IdentityHashMap<Item, AEKey>();
            for (var ingredient : recipe.getIngredients()) {
                if (ingredient.getClass() != Ingredient.class || ingredient.isCustom()) return null;
                var accepted = Collections.<Item>newSetFromMap(new IdentityHashMap<>());
                for (var stack : ingredient.getItems()) {
                    var item = stack.getItem();
                    accepted.add(item);
                    // Remainders are recorded only for base Item instances; other accepted items
                    // make evaluate return null.
                    if (item.getClass() == Item.class) {
                        var remainder = item.getCraftingRemainingItem();
                        returns.put(item, remainder == null ? null : AEItemKey.of(remainder));
                    }
                }
                ingredients.add(Collections.unmodifiableSet(accepted));
            }

            var sparse = pattern.getSparseInputs().toArray(GenericStack[]::new);
            var items = new Item[9];
            for (var position = 0; position < items.length; position++) {
                if (sparse[position] == null) continue;
                // A non-item input anywhere in the grid makes the whole pattern unsupported.
                if (!(sparse[position].what() instanceof AEItemKey key)) return null;
                items[position] = key.getItem();
            }

            var shapedWidth = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 0;
            var shapedHeight = recipe instanceof ShapedRecipe shaped ? shaped.getHeight() : 0;
            var inputs = pattern.getInputs();
            var rules = new NativeCraftingRule[inputs.length];
            // Each condensed input is tied to the first grid position holding its first possible
            // key. An input with no such position leaves a null entry in the result.
            for (var index = 0; index < inputs.length; index++) {
                var possible = inputs[index].getPossibleInputs()[0].what();
                for (var position = 0; position < sparse.length; position++) {
                    if (sparse[position] == null || !sparse[position].what().equals(possible)) continue;
                    rules[index] = new NativeCraftingRule(
                            List.copyOf(ingredients), items, shapedWidth, shapedHeight, position, possible, returns);
                    break;
                }
            }
            return rules;
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * Null when evaluate cannot decide. Otherwise this is a one-element array when the key is
     * accepted and leaves a remainder, and empty for rejected keys or accepted keys leaving
     * nothing.
     */
    AEKey[] returnFamilyUpperBound(AEKey replacement) {
        var decision = evaluate(replacement);
        if (decision == null) return null;
        return decision.accepted() && decision.remainder() != null
                ? new AEKey[]{decision.remainder()} : new AEKey[0];
    }

    boolean covers(AEKey key) {
        return !(key instanceof AEItemKey item) || remainders.containsKey(item.getItem());
    }

    /**
     * The encoded key is accepted without a grid check. An accepted item with no remainder entry
     * gives null, so callers must treat null as undecided rather than rejected.
     */
    Decision evaluate(AEKey key) {
        if (!(key instanceof AEItemKey item)) return REJECTED;
        var accepted = primary.equals(key)
                || matches.computeIfAbsent(item.getItem(), this::matches);
        if (!accepted) return REJECTED;
        return remainders.containsKey(item.getItem())
                ? new Decision(true, remainders.get(item.getItem())) : null;
    }

    private boolean matches(Item replacement) {
        if (width == 0) {
            // One memo flag per subset of ingredients, 2^n entries; nine ingredients need 512.
            return shapeless(0, 0, replacement, new boolean[1 << ingredients.size()]);
        }
        // Tries every offset where the width×height box fits in 3×3, unmirrored and mirrored; a
        // 2×2 recipe gives 4 offsets and 8 checks.
        for (var top = 0; top <= 3 - height; top++) {
            for (var left = 0; left <= 3 - width; left++) {
                if (shaped(left, top, false, replacement) || shaped(left, top, true, replacement)) return true;
            }
        }
        return false;
    }

    private boolean shaped(int left, int top, boolean mirrored, Item replacement) {
        for (var y = 0; y < 3; y++) {
            for (var x = 0; x < 3; x++) {
                var column = x - left;
                var row = y - top;
                // Cells outside the box expect the empty set and so must be empty; mirrored reads
                // recipe rows right to left.
                var expected = column < 0 || row < 0 || column >= width || row >= height
                        ? Set.<Item>of()
                        : ingredients.get(row * width + (mirrored ? width - column - 1 : column));
                var actual = y * 3 + x == slot ? replacement : encoded[y * 3 + x];
                if (actual == null ? !expected.isEmpty() : !expected.contains(actual)) return false;
            }
        }
        return true;
    }

    // failed[used] remembers ingredient subsets that cannot complete the remaining grid.
    private boolean shapeless(int position, int used, Item replacement, boolean[] failed) {
        // Skips empty cells, but the substituted slot always counts as filled even if the encoded
        // grid is empty there.
        for (; position < encoded.length; position++) {
            if (position == slot || encoded[position] != null) break;
        }
        // Succeeds only if every ingredient was consumed. Example: ingredients {A},{B} with A at
        // cell 0 and B at cell 4 use masks 01 then 11, end with two bits set, and match.
        if (position == encoded.length) return Integer.bitCount(used) == ingredients.size();
        // Each filled cell consumes exactly one ingredient, so the used mask fixes how many cells
        // are done and therefore the position. That makes the mask alone a sound memo key.
        if (failed[used]) return false;
        var actual = position == slot ? replacement : encoded[position];
        for (var ingredient = 0; ingredient < ingredients.size(); ingredient++) {
            var bit = 1 << ingredient;
            if ((used & bit) == 0 && ingredients.get(ingredient).contains(actual)
                    && shapeless(position + 1, used | bit, replacement, failed)) return true;
        }
        failed[used] = true;
        return false;
    }

    private static Field recipeField() {
        try {
            var field = AECraftingPattern.class.getDeclaredField("recipe");
            return field.trySetAccessible() ? field : null;
        } catch (ReflectiveOperationException | SecurityException ignored) {
            return null;
        }
    }
}
