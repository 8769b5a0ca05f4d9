// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import java.util.Objects;

public class GridNode implements IGridNode {
    private final IGrid grid;

    public GridNode(IGrid grid) {
        this.grid = Objects.requireNonNull(grid, "grid");
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }
}
