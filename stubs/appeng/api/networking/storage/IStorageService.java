// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.api.networking.storage;

import appeng.api.stacks.KeyCounter;

public interface IStorageService {
    KeyCounter getCachedInventory();
}
