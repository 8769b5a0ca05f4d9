// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.api.stacks;

import net.minecraft.resources.ResourceLocation;

public abstract class AEKey {
    public abstract Object getPrimaryKey();

    public abstract AEKeyType getType();

    public abstract int getFuzzySearchMaxValue();

    public abstract ResourceLocation getId();

    abstract int getFuzzySearchValue();
}
