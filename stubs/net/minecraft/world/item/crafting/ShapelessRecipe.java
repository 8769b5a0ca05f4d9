// Stand-in for the host (Minecraft), written for this project: only the members the add-on calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Objects;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public class ShapelessRecipe implements CraftingRecipe {
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(List<Ingredient> ingredients, ItemStack result) {
        this.ingredients = List.copyOf(ingredients);
        this.result = Objects.requireNonNull(result, "result");
    }

    @Override
    public List<Ingredient> getIngredients() {
        return ingredients;
    }

    /**
     * Returns a copy on each call; Minecraft returns the stored result stack.
     */
    @Override
    public ItemStack getResultItem(RegistryAccess access) {
        return new ItemStack(result.getItem(), result.getCount(), result.getDamageValue());
    }
}
