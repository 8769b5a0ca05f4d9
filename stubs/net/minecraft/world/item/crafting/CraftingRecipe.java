// Stand-in for the host (Minecraft), written for this project: only the members the add-on calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe {
    ItemStack getResultItem(RegistryAccess access);

    List<Ingredient> getIngredients();
}
