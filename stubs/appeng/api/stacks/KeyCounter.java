// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.api.stacks;

import appeng.api.config.FuzzyMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class KeyCounter implements Iterable<Map.Entry<AEKey, Long>> {
    private final Map<AEKey, Long> amounts = new LinkedHashMap<>();

    public void add(AEKey key, long amount) {
        Objects.requireNonNull(key, "key");
        long updated = Math.addExact(amounts.getOrDefault(key, 0L), amount);
        // Here a key whose amount reaches zero is dropped, while AE2's KeyCounter keeps zero
        // entries until removeZeros is called.
        if (updated == 0) {
            amounts.remove(key);
        } else {
            amounts.put(key, updated);
        }
    }

    public long get(AEKey key) {
        return amounts.getOrDefault(key, 0L);
    }

    public int size() {
        return amounts.size();
    }

    public boolean isEmpty() {
        return amounts.isEmpty();
    }

    @Override
    public Iterator<Map.Entry<AEKey, Long>> iterator() {
        return Collections.unmodifiableMap(amounts).entrySet().iterator();
    }

    public Collection<Map.Entry<AEKey, Long>> findFuzzy(AEKey template, FuzzyMode mode) {
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(mode, "mode");
        List<Map.Entry<AEKey, Long>> matches = new ArrayList<>();
        for (Map.Entry<AEKey, Long> entry : amounts.entrySet()) {
            AEKey key = entry.getKey();
            if (Objects.equals(key.getType(), template.getType())
                    && Objects.equals(key.getPrimaryKey(), template.getPrimaryKey())) {
                matches.add(Map.entry(key, entry.getValue()));
            }
        }
        // List.sort is stable, so ties keep insertion order.
        matches.sort(Comparator.<Map.Entry<AEKey, Long>>comparingInt(e -> e.getKey().getFuzzySearchValue())
                .thenComparing(e -> e.getKey().getId().toString()));
        return matches;
    }
}
