// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.storage.IStorageService;
import java.util.Objects;

public class Grid implements IGrid {
    private final ICraftingService crafting;
    private final IStorageService storage;

    public Grid(ICraftingService crafting, IStorageService storage) {
        this.crafting = Objects.requireNonNull(crafting, "crafting");
        this.storage = Objects.requireNonNull(storage, "storage");
    }

    @Override
    public ICraftingService getCraftingService() {
        return crafting;
    }

    @Override
    public IStorageService getStorageService() {
        return storage;
    }
}
