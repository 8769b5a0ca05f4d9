// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    ICraftingService getCraftingService();

    IStorageService getStorageService();
}
