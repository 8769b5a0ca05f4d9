// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.me.service;

import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.KeyCounter;
import java.util.Objects;

public class StorageService implements IStorageService {
    private final KeyCounter inventory;

    public StorageService(KeyCounter inventory) {
        this.inventory = Objects.requireNonNull(inventory, "inventory");
    }

    @Override
    public KeyCounter getCachedInventory() {
        return inventory;
    }
}
