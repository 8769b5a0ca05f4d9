/*
 * Checks NativeCraftingRule.capture on crafting patterns built by the fixture's crafting helper.
 * The tests cover which keys each cell's rule accepts for shaped recipes laid out plain and
 * mirrored, and for shapeless ones. They also cover the remainder and returned-family bound read
 * from an item that leaves a container, and when capture gives no rules at all. The indices
 * asserted count filled cells only, in slot order.
 */
package com.jalbeno.addon.nativeengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Substitution decisions read from a crafting pattern's recipe. */
class NativeCraftingRuleTest {
    private final Level level = new Level();
    private final Item oak = new Item("minecraft:oak_planks");
    private final Item birch = new Item("minecraft:birch_planks");
    private final Item stone = new Item("minecraft:stone");
    private final Item bucket = new Item("minecraft:bucket");
    private final Item milk = new Item("minecraft:milk_bucket", bucket, 0);
    private final Item result = new Item("test:result");

    private NativeCraftingRule[] capture(CraftingRecipe recipe, boolean substitute, Item... cells) {
        return NativeCraftingRule.capture(GridFixture.crafting(recipe, substitute, cells), level);
    }

    @Test
    void shapedRuleChecksTheWholeGridPlainAndMirrored() {
        // An L of two planks over a stone: only planks fit the plank cells.
        var recipe = new ShapedRecipe(2, 2, List.of(Ingredient.of(oak, birch), Ingredient.EMPTY,
            Ingredient.of(oak, birch), Ingredient.of(stone)), new ItemStack(result, 1));
        // Mirrored layout fills slots 1, 3 and 4 with oak, stone, oak; plain fills slots 0, 3 and
        // 4 with oak, oak, stone.
        var mirrored = capture(recipe, true, null, oak, null, stone, oak);
        var rules = capture(recipe, true, oak, null, null, oak, stone);

        // Index 0 of the plain layout is an oak cell, so birch fits and stone does not.
        assertTrue(rules[0].evaluate(AEItemKey.of(birch)).accepted());
        assertFalse(rules[0].evaluate(AEItemKey.of(stone)).accepted());
        assertTrue(mirrored[0].evaluate(AEItemKey.of(birch)).accepted());
        // Index 1 of the mirrored layout is the stone cell, the second filled slot, so oak is
        // refused there.
        assertFalse(mirrored[1].evaluate(AEItemKey.of(oak)).accepted());
    }

    @Test
    void shapelessRuleMatchesAnyFreeIngredient() {
        var recipe = new ShapelessRecipe(List.of(Ingredient.of(oak, birch), Ingredient.of(stone)),
            new ItemStack(result, 1));
        var rules = capture(recipe, true, oak, stone);

        assertTrue(rules[0].evaluate(AEItemKey.of(birch)).accepted());
        // Index 1 is the stone cell; birch matches only the plank ingredient, which rule 0 already
        // covers.
        assertFalse(rules[1].evaluate(AEItemKey.of(birch)).accepted());
    }

    @Test
    void remaindersComeFromPlainItemsAndBoundTheReturnedFamily() {
        // Milk names bucket as its container, so evaluating milk gives bucket as the remainder,
        // and bucket alone bounds the family that can come back.
        var recipe = new ShapelessRecipe(List.of(Ingredient.of(milk)), new ItemStack(result, 1));
        var rules = capture(recipe, true, milk);

        var decision = rules[0].evaluate(AEItemKey.of(milk));
        assertEquals(AEItemKey.of(bucket), decision.remainder());
        assertArrayEquals(new AEKey[] {AEItemKey.of(bucket)}, rules[0].returnFamilyUpperBound(AEItemKey.of(milk)));
    }

    @Test
    void noRulesWithoutSubstitutionOrForAnotherResult() {
        var recipe = new ShapelessRecipe(List.of(Ingredient.of(oak)), new ItemStack(result, 2));

        // With substitution off, capture gives no rules.
        assertNull(capture(recipe, false, oak));
        // An anonymous subclass of the same recipe also gives no rules, even with substitution on.
        var other = new ShapelessRecipe(List.of(Ingredient.of(oak)), new ItemStack(result, 2)) {};
        assertNull(capture(other, true, oak));
    }
}
