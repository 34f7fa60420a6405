// Stand-in for AE2's KeyCounter: amounts per storage key, summed as they are added.
package appeng.api.stacks;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyCounter {
    private final Map<AEKey, Long> amounts = new LinkedHashMap<>();

    public void add(AEKey key, long amount) {
        amounts.merge(key, amount, Long::sum);
    }

    public void addAll(KeyCounter other) {
        other.amounts.forEach(this::add);
    }

    // Host side: the amount held for a key (0 when absent).
    public long get(AEKey key) {
        return amounts.getOrDefault(key, 0L);
    }
}
