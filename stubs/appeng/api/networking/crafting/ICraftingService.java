// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import java.util.Collection;
import java.util.function.Predicate;

public interface ICraftingService {
    Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft);

    boolean canEmitFor(AEKey what);

    AEKey getFuzzyCraftable(AEKey what, Predicate<AEKey> filter);
}
