// Stand-in for the host (Minecraft), written for this project: only the members the add-on calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class Item {
    private final ResourceLocation id;
    private final Item craftingRemainingItem;
    private final int maxDamage;

    public Item(String id) {
        this(id, null, 0);
    }

    public Item(String id, Item craftingRemainingItem, int maxDamage) {
        if (maxDamage < 0) {
            throw new IllegalArgumentException("maxDamage must not be negative: " + maxDamage);
        }
        this.id = ResourceLocation.parse(id);
        this.craftingRemainingItem = craftingRemainingItem;
        this.maxDamage = maxDamage;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    /**
     * Returns null when there is no remainder, whereas Forge's version returns ItemStack.EMPTY.
     */
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        Item remaining = getCraftingRemainingItem();
        return remaining == null ? null : new ItemStack(remaining, 1);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
