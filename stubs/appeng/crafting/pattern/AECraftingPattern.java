// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.crafting.pattern;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public class AECraftingPattern implements IPatternDetails {
    private final AEItemKey definition;
    private final CraftingRecipe recipe;
    private final boolean canSubstitute;
    private final GenericStack[] sparseInputs;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    /**
     * This constructor takes the recipe and grid directly, while AE2's builds the pattern from the
     * data encoded on the definition item.
     */
    public AECraftingPattern(AEItemKey definition, CraftingRecipe recipe, ItemStack[] grid, boolean canSubstitute,
            Level level) {
        this.definition = Objects.requireNonNull(definition, "definition");
        this.recipe = Objects.requireNonNull(recipe, "recipe");
        Objects.requireNonNull(level, "level");
        if (grid == null || grid.length != 9) {
            throw new IllegalArgumentException("a crafting grid needs exactly 9 cells");
        }
        this.canSubstitute = canSubstitute;

        ItemStack result = recipe.getResultItem(level.registryAccess());
        AEItemKey resultKey = AEItemKey.of(result);
        if (resultKey == null) {
            throw new IllegalArgumentException("the recipe has no result");
        }
        this.outputs = List.of(new GenericStack(resultKey, result.getCount()));

        this.sparseInputs = new GenericStack[9];
        List<IInput> filled = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            ItemStack cell = grid[i];
            if (cell == null) {
                continue;
            }
            AEItemKey key = AEItemKey.of(cell);
            if (key == null) {
                throw new IllegalArgumentException("grid cell " + i + " holds an empty stack");
            }
            sparseInputs[i] = new GenericStack(key, 1);
            filled.add(new Input(cell, key, findIngredient(cell), canSubstitute));
        }
        this.inputs = filled.toArray(new IInput[0]);
    }

    private Ingredient findIngredient(ItemStack cell) {
        for (Ingredient ingredient : recipe.getIngredients()) {
            if (ingredient.test(cell)) {
                return ingredient;
            }
        }
        return null;
    }

    public boolean canSubstitute() {
        return canSubstitute;
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs.clone();
    }

    @Override
    public List<GenericStack> getOutputs() {
        return outputs;
    }

    @Override
    public GenericStack getPrimaryOutput() {
        return outputs.get(0);
    }

    public List<GenericStack> getSparseInputs() {
        return Arrays.asList(sparseInputs.clone());
    }

    public static class Input implements IInput {
        private final AEItemKey cellKey;
        private final Ingredient ingredient;
        private final boolean canSubstitute;
        private final GenericStack[] possibleInputs;

        private Input(ItemStack cell, AEItemKey cellKey, Ingredient ingredient, boolean canSubstitute) {
            this.cellKey = cellKey;
            this.ingredient = ingredient;
            this.canSubstitute = canSubstitute;

            List<AEItemKey> keys = new ArrayList<>();
            keys.add(cellKey);
            if (canSubstitute && ingredient != null) {
                for (ItemStack option : ingredient.getItems()) {
                    Item item = option.getItem();
                    if (item == cell.getItem()) {
                        continue;
                    }
                    AEItemKey key = AEItemKey.of(item);
                    if (!keys.contains(key)) {
                        keys.add(key);
                    }
                }
            }
            this.possibleInputs = new GenericStack[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                possibleInputs[i] = new GenericStack(keys.get(i), 1);
            }
        }

        @Override
        public GenericStack[] getPossibleInputs() {
            return possibleInputs.clone();
        }

        @Override
        public long getMultiplier() {
            return 1;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            if (!(input instanceof AEItemKey key)) {
                return false;
            }
            if (!canSubstitute) {
                return key.equals(cellKey);
            }
            if (key.getItem() == cellKey.getItem()) {
                return true;
            }
            // When substitution is allowed, this stub only tests the ingredient, while AE2 also
            // checks that the recipe still matches with the substitute in place.
            return ingredient != null && ingredient.test(new ItemStack(key.getItem(), 1, key.getDamage()));
        }

        @Override
        public AEKey getRemainingKey(AEKey template) {
            if (!(template instanceof AEItemKey key)) {
                return null;
            }
            Item item = key.getItem();
            return AEItemKey.of(item.getCraftingRemainingItem(new ItemStack(item, 1, key.getDamage())));
        }
    }
}
