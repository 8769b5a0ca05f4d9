// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.api.networking.crafting;

import appeng.api.networking.IGridNode;

public interface ICraftingSimulationRequester {
    IGridNode getGridNode();
}
