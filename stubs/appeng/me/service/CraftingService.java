// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.me.service;

import appeng.api.config.FuzzyMode;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Patterns and emitters are copies fixed at construction; the real service's sets change as
 * providers join or leave the grid.
 */
public class CraftingService implements ICraftingService {
    private final List<IPatternDetails> patterns;
    private final Set<AEKey> emitters;

    public CraftingService(List<IPatternDetails> patterns, Set<AEKey> emitters) {
        this.patterns = List.copyOf(patterns);
        this.emitters = Set.copyOf(emitters);
    }

    @Override
    public Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
        List<IPatternDetails> found = new ArrayList<>();
        for (IPatternDetails pattern : patterns) {
            if (outputs(pattern, whatToCraft)) {
                found.add(pattern);
            }
        }
        return Collections.unmodifiableList(found);
    }

    @Override
    public boolean canEmitFor(AEKey what) {
        return what != null && emitters.contains(what);
    }

    @Override
    public AEKey getFuzzyCraftable(AEKey what, Predicate<AEKey> filter) {
        KeyCounter craftable = new KeyCounter();
        for (IPatternDetails pattern : patterns) {
            for (GenericStack output : pattern.getOutputs()) {
                if (craftable.get(output.what()) == 0) {
                    craftable.add(output.what(), 1);
                }
            }
        }
        for (Map.Entry<AEKey, Long> entry : craftable.findFuzzy(what, FuzzyMode.IGNORE_ALL)) {
            if (filter.test(entry.getKey())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static boolean outputs(IPatternDetails pattern, AEKey key) {
        for (GenericStack output : pattern.getOutputs()) {
            if (output.what().equals(key)) {
                return true;
            }
        }
        return false;
    }
}
