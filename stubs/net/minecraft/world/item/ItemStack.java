// Stand-in for the host (Minecraft), written for this project: only the members the add-on calls.
package net.minecraft.world.item;

import java.util.Objects;

public final class ItemStack {
    private final Item item;
    private final int count;
    private final int damage;

    public ItemStack(Item item, int count) {
        this(item, count, 0);
    }

    /**
     * No empty stack here; Minecraft treats count zero or less as empty.
     */
    public ItemStack(Item item, int count, int damage) {
        this.item = Objects.requireNonNull(item, "item");
        this.count = count;
        this.damage = damage;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public int getDamageValue() {
        return damage;
    }

    @Override
    public String toString() {
        return count + " " + item + (damage != 0 ? "@" + damage : "");
    }
}
