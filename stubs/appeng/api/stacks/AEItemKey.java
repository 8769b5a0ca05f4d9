// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.api.stacks;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AEItemKey extends AEKey {
    private final Item item;
    /**
     * This stub tells keys apart only by item and damage, while AE2 item keys carry the stack's
     * full data.
     */
    private final int damage;

    private AEItemKey(Item item, int damage) {
        this.item = item;
        this.damage = damage;
    }

    public static AEItemKey of(Item item) {
        return item == null ? null : new AEItemKey(item, 0);
    }

    public static AEItemKey of(ItemStack stack) {
        if (stack == null || stack.getCount() <= 0) {
            return null;
        }
        return new AEItemKey(stack.getItem(), stack.getDamageValue());
    }

    public Item getItem() {
        return item;
    }

    public int getDamage() {
        return damage;
    }

    @Override
    public Object getPrimaryKey() {
        return item;
    }

    @Override
    public AEKeyType getType() {
        return AEKeyType.items();
    }

    @Override
    public int getFuzzySearchMaxValue() {
        return item.getMaxDamage();
    }

    @Override
    int getFuzzySearchValue() {
        return damage;
    }

    @Override
    public ResourceLocation getId() {
        return item.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof AEItemKey other && other.item == item && other.damage == damage;
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(item) + damage;
    }

    @Override
    public String toString() {
        return damage != 0 ? item.getId() + "@" + damage : item.getId().toString();
    }
}
