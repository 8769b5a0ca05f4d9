// Stand-in for the host (Minecraft), written for this project: only the members the add-on calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Objects;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    /**
     * Checks the size and the ingredient count, which Minecraft's constructor does not.
     */
    public ShapedRecipe(int width, int height, List<Ingredient> ingredients, ItemStack result) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width and height must be positive: " + width + "x" + height);
        }
        if (ingredients.size() != width * height) {
            throw new IllegalArgumentException(
                    "expected " + (width * height) + " ingredients, got " + ingredients.size());
        }
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.result = Objects.requireNonNull(result, "result");
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public List<Ingredient> getIngredients() {
        return ingredients;
    }

    /**
     * Returns a fresh copy on each call; Minecraft returns its stored stack.
     */
    @Override
    public ItemStack getResultItem(RegistryAccess access) {
        return new ItemStack(result.getItem(), result.getCount(), result.getDamageValue());
    }
}
