// Stand-in for the host (Minecraft), written for this project: only the members the add-on calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(new Item[0]);

    private final Item[] items;

    private Ingredient(Item[] items) {
        this.items = items;
    }

    public static Ingredient of(Item... items) {
        Item[] copy = items.clone();
        for (Item item : copy) {
            if (item == null) {
                throw new IllegalArgumentException("null item in ingredient");
            }
        }
        return new Ingredient(copy);
    }

    public ItemStack[] getItems() {
        ItemStack[] stacks = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            stacks[i] = new ItemStack(items[i], 1);
        }
        return stacks;
    }

    public boolean isCustom() {
        return false;
    }

    /**
     * Never matches for EMPTY; Minecraft's EMPTY ingredient matches an empty stack.
     */
    public boolean test(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        for (Item item : items) {
            if (item == stack.getItem()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return items.length == 0;
    }
}
